/*
 * Stateless ChunkStore shared through INSTANCE. Its stream and media-source methods work on files
 * as plain bytes. A static helper moves a vault header's body key to a new key pair: rekey opens
 * the wrapped key with the old private key and seals the same bytes to the new public key. It
 * keeps the chunk size and prefix, so the chunks stay readable with the new header.
 */
package app.vault;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Opens vault files for reading and writing, and re-seals their keys.
 */
public final class VaultFileSystem implements ChunkStore {
    public static final VaultFileSystem INSTANCE = new VaultFileSystem();

    /** Re-seals the body key to a new key pair. The chunks are left as they are. */
    public static VaultHeader rekey(
            @NonNull VaultHeader header,
            @NonNull PrivateKey from,
            @NonNull PublicKey to
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] wrapped = CryptoUtils.openEcBox(from, header.wrappedKey);
        // Only a 32-byte key counts as opened.
        if (wrapped != null && wrapped.length == 32) {
            return new VaultHeader(header.chunkSize, header.prefix, CryptoUtils.sealToPublicKey(to, wrapped));
        } else {
            throw new IOException("vault file does not open with this key");
        }
    }

    @Override
    public OutputStream openForWrite(File file, boolean append) throws FileNotFoundException {
        // append true opens at the end of an existing file; false truncates it.
        return new FileOutputStream(file, append);
    }

    @Override
    public InputStream openForRead(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public MediaSource createFileHandler(File file) {
        return new FileMediaSource(file);
    }
}
