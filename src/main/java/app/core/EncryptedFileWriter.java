/*
 * Holds one encrypted file while it is written: the cipher stream, the file output beneath it, the
 * file, its key and its header. finish completes and persists the file, while discard closes the
 * output and deletes the partial file.
 */
package app.core;

import app.tasks.KeyRequest;
import app.vault.EncryptingOutputStream;
import app.vault.VaultHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class EncryptedFileWriter {
    public final app.vault.EncryptingOutputStream cipherOut;
    public final KeyRequest vaultInfo;
    public final File file;
    public final String fileId;
    public boolean finished;
    public final byte[] fileKey;
    public final VaultHeader vaultHeader;
    public final FileOutputStream output;

    public EncryptedFileWriter(String str, KeyRequest cryptoHeader, File file, app.vault.EncryptingOutputStream encryptingOutputStream, byte[] bArr, VaultHeader vaultHeader, FileOutputStream fileOutputStream) {
        this.fileId = str;
        this.vaultInfo = cryptoHeader;
        this.file = file;
        this.cipherOut = encryptingOutputStream;
        this.fileKey = bArr;
        this.vaultHeader = vaultHeader;
        this.output = fileOutputStream;
    }

    public final void discard() {
        try {
            this.output.close();
        } catch (IOException e) {
        }
        this.file.delete();
    }

    public final void finish() throws IOException {
        app.vault.EncryptingOutputStream encryptingOutputStream = this.cipherOut;
        // The closed flag makes the final-block flush happen at most once, even if the cipher
        // stream was already closed elsewhere.
        if (!encryptingOutputStream.closed) {
            encryptingOutputStream.closed = true;
            encryptingOutputStream.flushBlock(true);
            encryptingOutputStream.out.flush();
        }
        this.finished = true;
        FileOutputStream fileOutputStream = this.output;
        // sync forces the written bytes to the storage device before close, and it runs only after
        // the final block has been flushed.
        fileOutputStream.getFD().sync();
        fileOutputStream.close();
    }
}
