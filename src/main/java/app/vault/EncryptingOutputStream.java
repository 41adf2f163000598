/*
 * Encrypts a byte stream into a file as a run of separately sealed chunks. write fills a plaintext
 * buffer of header.chunkSize bytes. flushBlock encrypts whatever is buffered with a cipher built
 * from the key, the header and the current chunk index, writes the result and moves to the next
 * index. A full buffer is sealed only when more bytes arrive, so the caller can seal the final
 * chunk itself with flushBlock(true).
 */
package app.vault;

import androidx.annotation.NonNull;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** Buffers plaintext into a chunk, seals it, and moves on. */
public final class EncryptingOutputStream extends OutputStream {
    @NonNull
    public final FileOutputStream out;
    @NonNull
    public final byte[] key;
    @NonNull
    public final VaultHeader header;
    @NonNull
    public final byte[] buffer;

    public int bufferCount;
    /**
     * Index given to the next chunk's cipher; the constructor takes its start value rather than
     * fixing it at zero.
     */
    public long chunkIndex;
    public boolean closed;

    public EncryptingOutputStream(
            @NonNull FileOutputStream out,
            @NonNull byte[] key,
            @NonNull VaultHeader header,
            long chunkIndex
    ) {
        this.out = out;
        this.key = key;
        this.header = header;
        buffer = new byte[header.chunkSize];
        this.chunkIndex = chunkIndex;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(@NonNull byte[] b, int off, int length) throws IOException {
        int offset = off;
        int remaining = length;
        while (remaining > 0) {
            // Sealing waits until a byte overflows the full buffer, so a chunk that ends the data
            // is not sealed here with isLast false.
            if (bufferCount == buffer.length) {
                flushBlock(false);
            }
            int count = Math.min(remaining, buffer.length - bufferCount);
            System.arraycopy(b, offset, buffer, bufferCount, count);
            bufferCount = bufferCount + count;
            offset = offset + count;
            remaining = remaining - count;
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public void flushBlock(boolean isLast) throws IOException {
        byte[] cipher;
        try {
            cipher = CryptoUtils.gcmCipher(Cipher.ENCRYPT_MODE, key, header, chunkIndex, isLast).doFinal(buffer, 0, bufferCount);
        } catch (GeneralSecurityException e) {
            // sneakyThrow never returns; the throw only lets the compiler see that cipher is
            // assigned on every path.
            throw sneakyThrow(e);
        }
        out.write(cipher);
        // Advancing after each chunk gives every chunk in this stream its own index, and emptying
        // the buffer starts the next chunk.
        ++chunkIndex;
        bufferCount = 0;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
