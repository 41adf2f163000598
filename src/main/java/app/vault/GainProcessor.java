/*
 * Works in place on the caller's buffer, one little-endian byte pair per step, and returns
 * nothing.
 */
package app.vault;

/**
 * Applies a gain in place to raw bytes, read as signed 16-bit little-endian samples.
 */
public final class GainProcessor {

    private GainProcessor() {
    }

    /** Scales the samples in buf[off, off + len) by gain, clamping to the 16-bit range. */
    public static void apply(byte[] buf, int off, int len, double gain) {
        // Stopping before the last byte skips a trailing odd byte; with len 5 the pairs at off and
        // off+2 change and off+4 is left as it was.
        int end = off + len - 1;
        for (int i = off; i < end; i += 2) {
            int sample = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            long scaled = Math.round(sample * gain);
            // For example, 20000 at gain 2 gives 40000, which is clamped to 32767.
            int clamped = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            buf[i] = (byte) clamped;
            buf[i + 1] = (byte) (clamped >> 8);
        }
    }
}
