/*
 * Outcome of an unlock attempt that gave a wrong PIN.
 */
package app.core;

/**
 * Carries one long offset, which is fixed at construction.
 */
public final class WrongPin extends UnlockResult {
    public final long remainingMs;

    public WrongPin(long j) {
        this.remainingMs = j;
    }
}
