package app.core;

/**
 * Base of what an unlock attempt returns: RetryState (opened), TimeOffsetIntent (wrong PIN, with
 * the wait left), EmptyState (still locked out) and the two UiState singletons.
 */
public abstract class UnlockResult {

    /** Turning biometric unlock off drops the key that opens the stored biometric box. */
    public static void setBiometricEnabled(android.content.Context ctx, boolean enabled) {
        if (!enabled) {
            VaultManager.deleteBioKey();
        }
    }
}
