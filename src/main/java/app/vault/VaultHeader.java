package app.vault;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import java.nio.charset.StandardCharsets;

public final class VaultHeader {
    public static final byte[] MAGIC = "VHF1".getBytes(StandardCharsets.UTF_8);

    public final int chunkSize;
    @NonNull
    public final byte[] prefix;
    /** From the magic onward, including the prefix. */
    @NonNull
    public final byte[] header;
    @NonNull
    public final byte[] wrappedKey;

    /**
     * prefix must be exactly 7 bytes: 4 magic + 4 chunk size + 7 = 15. A longer prefix throws
     * BufferOverflowException, and a shorter one leaves zero bytes at the end.
     */
    public VaultHeader(int chunkSize, @NonNull byte[] prefix, @NonNull byte[] wrappedKey) {
        this.chunkSize = chunkSize;
        this.prefix = prefix;
        this.wrappedKey = wrappedKey;
        // Fixed at 15 bytes: the magic, the chunk size and the prefix.
        header = ByteBuffer.allocate(15).put(MAGIC).putInt(chunkSize).put(prefix).array();
    }
}
