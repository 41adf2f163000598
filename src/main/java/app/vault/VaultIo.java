/*
 * Writes and reads the framed pieces of a backup stream using DataOutputStream and DataInputStream
 * big-endian encoding. The header is four magic bytes, an int salt length, the salt, an int
 * iteration count, an int wrapped-key length and the wrapped key; readBackupHeader reads these in
 * the same order with range checks. copyBackup moves exactly length bytes in 1 MiB chunks.
 * readBackupRecord decodes an optional record into a kind-0 JobState.
 */
package app.vault;

import app.refs.NullChecks;
import app.tasks.KeyRequest;
import java.nio.charset.StandardCharsets;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.util.Arrays;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Backup stream helpers. */
public abstract class VaultIo {
    /**
     * These four UTF-8 bytes are what readBackupHeader compares against the first four bytes read.
     */
    public static final byte[] MAGIC = "VHB1".getBytes(StandardCharsets.UTF_8);

    /** Writes the backup header: magic, salt, iteration count and the wrapped key. */
    public static void writeBackupHeader(DigestOutputStream output, KeyRequest request) throws IOException {
        DataOutputStream head = new DataOutputStream(output);
        head.write(MAGIC);
        head.writeInt(((byte[]) request.salt).length);
        head.write((byte[]) request.salt);
        head.writeInt(request.iterations);
        head.writeInt(((byte[]) request.wrapped).length);
        head.write((byte[]) request.wrapped);
        // Flushing pushes the header through to the digest stream without closing it, so the
        // caller can keep writing the body.
        head.flush();
    }

    /**
     * Checks isCancelled before every read and throws CancelledException when it returns true.
     * onProgress gets each chunk's byte count rather than a running total; for length 2500000 with
     * full reads, it reports 1048576, 1048576 and 402848.
     */
    public static void copyBackup(InputStream input, OutputStream output, long length, Function0 isCancelled, Function1 onProgress) throws IOException {
        NullChecks.requireParameter("to", output);
        int size = 1048576;
        byte[] buffer = new byte[size];
        long remaining = length;
        while (remaining > 0) {
            if (((Boolean) isCancelled.invoke()).booleanValue()) {
                throw new CancelledException();
            }
            // Capping at remaining keeps the copy from consuming bytes past this section, and the
            // int cast cannot overflow because the value is at most 1048576.
            int got = input.read(buffer, 0, (int) Math.min(remaining, size));
            if (got < 0) throw new IOException("backup ended early");
            output.write(buffer, 0, got);
            remaining -= got;
            onProgress.invoke(Long.valueOf(got));
        }
    }

    public static JobState readBackupRecord(DataInputStream in) throws IOException {
        // a leading 0 marks an absent entry, 1 a present one
        byte marker = in.readByte();
        if (marker == 0) return null;
        if (marker != 1) throw new IOException("damaged backup");
        int length = in.readInt();
        // Accepts lengths 1 to 8388608 bytes, so a zero, negative or oversized length fails before
        // any allocation.
        if (1 <= length && length < 8388609) {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            long longBits = in.readLong();
            // A negative trailing long counts as damage.
            if (longBits >= 0) return new JobState(bytes, longBits);
            throw new IOException("damaged backup");
        }
        throw new IOException("damaged backup");
    }

    /**
     * Reads the backup header: magic, salt, iteration count and the wrapped key.
     */
    public static KeyRequest readBackupHeader(DataInputStream input) {
        try {
            byte[] magic = new byte[4];
            input.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("not a ClipCrate backup");
            int saltLength = input.readInt();
            // The salt must be 1 to 64 bytes, iterations 1 to 50000000, and the wrapped key 1 to
            // 8192 bytes.
            if (1 <= saltLength && saltLength < 65) {
                byte[] salt = new byte[saltLength];
                input.readFully(salt);
                int iterations = input.readInt();
                if (1 <= iterations && iterations < 50000001) {
                    int wrappedLength = input.readInt();
                    if (1 <= wrappedLength && wrappedLength < 8193) {
                        byte[] wrapped = new byte[wrappedLength];
                        input.readFully(wrapped);
                        return new KeyRequest(iterations, salt, wrapped);
                    }
                    throw new IOException("damaged backup");
                }
                throw new IOException("damaged backup");
            }
            throw new IOException("damaged backup");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Throws {@code thrown} unchanged without declaring checked exceptions. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics let this throw any Throwable without a checked declaration; the
        // RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
