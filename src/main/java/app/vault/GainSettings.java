/*
 * Two final values passed together to stream writing; nothing here checks or clamps gain.
 */
package app.vault;

/**
 * Settings for writing a stream to a file: whether the stream can be written, and the gain applied
 * to its bytes (0 or less leaves them as they are).
 */
public final class GainSettings {
    public final boolean available;
    public final double gain;

    public GainSettings(boolean available, double gain) {
        this.available = available;
        this.gain = gain;
    }
}
