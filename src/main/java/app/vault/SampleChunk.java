/*
 * Immutable frame descriptor; the frame's bytes are buffer[offset, offset + size), and its time is
 * the sample time plus timeOffsetUs.
 */
package app.vault;

/**
 * One frame inside a sample buffer: where it starts, how long it is, and its time offset from the
 * sample's presentation time in microseconds.
 */
public final class SampleChunk {
    public final int offset;
    public final int size;
    public final long timeOffsetUs;

    public SampleChunk(int offset, int size, long timeOffsetUs) {
        this.offset = offset;
        this.size = size;
        this.timeOffsetUs = timeOffsetUs;
    }
}
