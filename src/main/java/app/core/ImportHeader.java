/*
 * An immutable value. Each field is final and set once by the constructor, and the thumb array is
 * kept as the caller passed it.
 */
package app.core;

/**
 * What readVideoMetadata learns about an imported file: its duration in ms, a small JPEG thumbnail
 * (or null) and the frame size. Zeros mean unknown.
 */
public final class ImportHeader {
    public final long durationMs;
    public final byte[] thumb;
    public final int width;
    public final int height;

    public ImportHeader(long durationMs, byte[] thumb, int width, int height) {
        this.durationMs = durationMs;
        this.thumb = thumb;
        this.width = width;
        this.height = height;
    }
}
