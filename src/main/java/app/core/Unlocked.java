package app.core;

/**
 * Holds attempts, the limit and the delay in ms. The fields are final, so any change needs a new
 * instance.
 */
public final class Unlocked extends UnlockResult {
    public final int attempts;

    public final int maxAttempts;

    public final long delayMs;

    public Unlocked(int i, int i2, long j) {
        this.attempts = i;
        this.maxAttempts = i2;
        this.delayMs = j;
    }
}
