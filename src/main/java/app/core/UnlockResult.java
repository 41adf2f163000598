/*
 * Common supertype of unlock outcomes, with one static helper that acts only when biometrics are
 * switched off.
 */
package app.core;

/**
 * Base of what an unlock attempt returns: Unlocked (opened), WrongPin (wrong PIN, with
 * the wait left), LockedOut (still locked out) and the two UnlockFailure singletons.
 */
public abstract class UnlockResult {

    /** Turning biometric unlock off drops the key that opens the stored biometric box. */
    public static void setBiometricEnabled(android.content.Context ctx, boolean enabled) {
        // ctx is not read, and enabling leaves the stored key as it is.
        if (!enabled) {
            VaultManager.deleteBioKey();
        }
    }
}
