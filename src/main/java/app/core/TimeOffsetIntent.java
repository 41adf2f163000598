package app.core;

/**
 * Carries one long offset, which is fixed at construction.
 */
public final class TimeOffsetIntent extends UnlockResult {
    public final long offset;

    public TimeOffsetIntent(long j) {
        this.offset = j;
    }
}
