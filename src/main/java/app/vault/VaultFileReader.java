/*
 * Gives random access to the plaintext of a chunk-sealed vault file. The constructor works out
 * where the chunks start and how long the plaintext is from the header and the file length. read
 * maps a plaintext position to a chunk index and an offset inside it, asking readChunk for each
 * chunk it spans. readChunk decrypts a chunk with a cipher tied to its index and to whether it is
 * last. It also keeps the two chunks used most recently, so reads that move back and forth between
 * neighbours decrypt each one only once.
 */
package app.vault;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Reads a sealed file at any offset, one decrypted chunk at a time.
 *
 * <p>{@link #plainLength} is the <em>plaintext</em> length. {@link #read} is
 * positional and synchronized.
 */
public final class VaultFileReader implements Closeable {
    public final RandomAccessFile file;
    public final byte[] key;
    public final VaultHeader header;
    public final long headerLength;
    public final long stride;
    public final long payloadLength;
    public final long chunkCount;
    public final long plainLength;

    /** The chunk decrypted last, and its index. */
    public byte[] currentChunk;
    public long currentIndex;
    /** The chunk that was current before it, kept so going back to it doesn't decrypt it again. */
    public byte[] previousChunk;
    public long previousIndex;

    public VaultFileReader(@NonNull RandomAccessFile file,
                           @NonNull byte[] key,
                           @NonNull VaultHeader header) throws IOException {
        this.file = file;
        this.key = key;
        this.header = header;
        // Chunks begin after the header bytes, two more bytes and the wrapped key.
        headerLength = header.header.length + 2 + header.wrappedKey.length;
        long chunkSize = (long) header.chunkSize;
        // Each sealed chunk is 16 bytes longer than its plaintext.
        stride = chunkSize + 16L;
        payloadLength = file.length() - headerLength;
        currentIndex = -1L;
        currentChunk = new byte[0];
        previousIndex = -1L;
        previousChunk = new byte[0];
        if (payloadLength >= 16L) {
            // Rounds up. For example, chunkSize 65536 gives stride 65552, and a 100000-byte
            // payload gives 2 chunks, a last plaintext of 100000 - 65552 - 16 = 34432 bytes and
            // plainLength 99968.
            chunkCount = (payloadLength + stride - 1L) / stride;
            long fullChunks = chunkCount - 1L;
            long lastLength = payloadLength - stride * fullChunks - 16L;
            // A negative last length means a trailing piece shorter than 16 bytes, which cannot
            // hold a sealed chunk; a payload of exactly 16 bytes is a valid empty file.
            if (lastLength >= 0L) {
                plainLength = fullChunks * chunkSize + lastLength;
            } else {
                throw new IOException("vault file is cut short");
            }
        } else {
            throw new IOException("vault file is cut short");
        }
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public int read(long position, @NonNull byte[] buffer, int offset, int size) {
        synchronized (this) {
            if (position >= plainLength) {
                return -1;
            }
            // Clamped so a read never runs past the end of the plaintext.
            int remaining = (int) Math.min(size, plainLength - position);
            int fileOffset = offset;
            int remaining2 = remaining;
            while (remaining2 > 0) {
                byte[] c = readChunk(position / (long) header.chunkSize);
                // With chunkSize 65536, position 65530 and size 20, the loop copies 6 bytes from
                // chunk 0, then 14 from chunk 1 starting at index 0.
                int index = (int) (position % (long) header.chunkSize);
                int count = Math.min(remaining2, c.length - index);
                // Stops when a chunk holds nothing at this index, since a count of zero would
                // otherwise loop forever.
                if (count <= 0) {
                    break;
                }
                System.arraycopy(c, index, buffer, fileOffset, count);
                position = position + (long) count;
                fileOffset = fileOffset + count;
                remaining2 = remaining2 - count;
            }
            return remaining - remaining2;
        }
    }

    @NonNull
    public byte[] readChunk(long index) {
        try {
            if (index == currentIndex) {
                return currentChunk;
            } else if (index == previousIndex) {
                // Swap rather than decrypt again.
                byte[] chunk = previousChunk;
                previousIndex = currentIndex;
                previousChunk = currentChunk;
                currentIndex = index;
                currentChunk = chunk;
                return chunk;
            }
            boolean isLast = index == chunkCount - 1;
            // Only the last chunk can be shorter than a full stride.
            byte[] cipher = new byte[isLast ? (int) (payloadLength - index * stride) : (int) stride];
            file.seek(headerLength + index * stride);
            file.readFully(cipher);
            byte[] plain;
            try {
                plain = CryptoUtils.gcmCipher(Cipher.DECRYPT_MODE, key, header, index, isLast).doFinal(cipher);
            } catch (GeneralSecurityException e) {
                throw new IOException("vault file is damaged", e);
            }
            previousIndex = currentIndex;
            previousChunk = currentChunk;
            currentIndex = index;
            currentChunk = plain;
            return plain;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
