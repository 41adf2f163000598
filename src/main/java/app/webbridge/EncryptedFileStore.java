/*
 * Implements a ChunkStore that encrypts every file it writes and decrypts every file it reads with
 * AES in CTR mode, under a random 32-byte key made per instance. createCipher derives a per-file
 * counter block and positions the key stream at any byte offset. That lets openForWrite append by
 * continuing the stream at the file's current length. openForRead always starts at offset 0, and
 * createFileHandler gives a VaultMediaSource this same store. Files written by one instance can be
 * read only through that instance.
 */
package app.webbridge;

import app.vault.ChunkStore;
import app.vault.CryptoUtils;
import app.vault.MediaSource;
import app.vault.VaultMediaSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The file store of a private download: every temporary file is AES/CTR encrypted under a key that
 * lives only in memory, so the parts on disk cannot be read, and any offset can be decrypted.
 */
public final class EncryptedFileStore implements ChunkStore {
    public final byte[] key;

    /** defaults: the mask of a constructor whose arguments all take their defaults (15). */
    public EncryptedFileStore(int defaults) {
        this.key = CryptoUtils.randomBytes(32);
    }

    /**
     * A cipher for this file positioned at the given byte offset. opmode is Cipher.ENCRYPT_MODE (1)
     * or Cipher.DECRYPT_MODE (2); in CTR mode both give the same bytes.
     */
    public Cipher createCipher(File file, long position, int opmode) {
        try {
            // The counter block is 8 bytes from the file's path and the key, then the block
            // number, so each file has its own key stream.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(key);
            byte[] nonce = md.digest(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            System.arraycopy(nonce, 0, iv, 0, 8);
            // Example: position 100 gives block 6 and skip 4. The counter starts at block 6, and 4
            // zero bytes are pushed through the cipher, leaving it at byte 100 of the key stream.
            long block = position / 16;
            // The block number goes big-endian into the last 8 bytes, matching how CTR increments
            // the 16-byte counter as one number.
            for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (block >>> (8 * i));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            int skip = (int) (position % 16);
            if (skip > 0) cipher.update(new byte[skip]);
            return cipher;
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so the stream methods do not have to declare
            // GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public OutputStream openForWrite(File file, boolean append) throws IOException {
        // Appending resumes the key stream at the current length. Without append, FileOutputStream
        // truncates the file and encryption restarts at offset 0.
        long position = append && file.exists() ? file.length() : 0L;
        return new CipherOutputStream(new FileOutputStream(file, append), createCipher(file, position, Cipher.ENCRYPT_MODE));
    }

    @Override
    public InputStream openForRead(File file) throws IOException {
        return new CipherInputStream(new FileInputStream(file), createCipher(file, 0L, Cipher.DECRYPT_MODE));
    }

    @Override
    public MediaSource createFileHandler(File file) {
        return new VaultMediaSource(this, file);
    }
}
