/*
 * A stateless SlotUnlockResult case, shared through its single INSTANCE.
 */
package app.vault;

/**
 * No slot opened and the device key was missing or refused, so the PIN could not be checked.
 */
public final class UnlockRefused extends SlotUnlockResult {
    public static final UnlockRefused INSTANCE = new UnlockRefused();
}
