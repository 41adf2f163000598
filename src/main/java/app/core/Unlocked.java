/*
 * Successful unlock outcome carrying three values, all set once in the constructor.
 */
package app.core;

/**
 * Holds the slot, the earlier failed attempts and the time of the last one. The fields are final, so any change needs a new
 * instance.
 */
public final class Unlocked extends UnlockResult {
    public final int slot;

    public final int earlierFails;

    public final long lastFailAt;

    /**
     * The arguments are in field order: slot, earlierFails, lastFailAt.
     */
    public Unlocked(int i, int i2, long j) {
        this.slot = i;
        this.earlierFails = i2;
        this.lastFailAt = j;
    }
}
