/*
 * Unlock outcomes that carry no data beyond which case they are, told apart by reference to
 * refused or erased.
 */
package app.core;

public final class UnlockFailure extends UnlockResult {
    /**
     * Two shared instances meant for identity comparison.
     */
    public static final UnlockFailure refused = new UnlockFailure();

    public static final UnlockFailure erased = new UnlockFailure();
}
