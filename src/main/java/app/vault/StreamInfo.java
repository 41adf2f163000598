/*
 * Immutable description of one video; duration is a double, so fractional seconds such as 12.5 are
 * kept, while width and height are whole numbers.
 */
package app.vault;

/**
 * One video found in a post: its URL, size, duration in seconds and a label.
 */
public final class StreamInfo {
    public final String url;
    public final int width;
    public final int height;
    public final double duration;
    public final String label;

    public StreamInfo(String url, int width, int height, double duration, String label) {
        this.url = url;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.label = label;
    }
}
