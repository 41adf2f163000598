/*
 * Serves an encrypted file to Android media playback. Each readAt seeks to the requested position,
 * reads raw bytes and decrypts them in the caller's buffer with a cipher the keyring builds for
 * that file and position. Because the cipher is built for the position, reads can arrive in any
 * order. The size reported is the file's length on disk.
 */
package app.vault;

import android.media.MediaDataSource;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import app.webbridge.EncryptedFileStore;

/**
 * A {@link MediaDataSource} that decrypts a file in place as it is read.
 */
public final class VaultDataSource extends MediaDataSource {
    @NonNull
    public final EncryptedFileStore keyring;
    @NonNull
    public final File file;
    @NonNull
    public final RandomAccessFile reader;

    public VaultDataSource(@NonNull EncryptedFileStore keyring, @NonNull File file) throws FileNotFoundException {
        super();
        this.keyring = keyring;
        this.file = file;
        reader = new RandomAccessFile(file, "r");
    }

    @Override
    public long getSize() throws IOException {
        return reader.length();
    }

    @Override
    public int readAt(long position, @NonNull byte[] buffer, int offset, int length) throws IOException {
        // The RandomAccessFile has a single file pointer, so seek and read must not interleave
        // between threads.
        synchronized (this) {
            if (length == 0) {
                return 0;
            }
            reader.seek(position);
            int read = reader.read(buffer, offset, length);
            if (read > 0) {
                Cipher cipher = keyring.createCipher(file, position, 2);
                try {
                    // Decrypts in place: input and output are the same range of buffer, covering
                    // only the bytes actually read.
                    cipher.update(buffer, offset, read, buffer, offset);
                } catch (GeneralSecurityException e) {
                    throw sneakyThrow(e);
                }
                return read;
            }
            // -1 tells MediaDataSource the data has ended.
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
