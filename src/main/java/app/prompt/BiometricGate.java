/*
 * Shows the system biometric prompt over an activity and reports the outcome through callback, by
 * way of a BiometricAuthCallback created in mode 0 with this gate. The prompt's callbacks run on
 * the activity's main executor, so callback is invoked on the main thread.
 */
package app.prompt;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;

import app.core.BiometricAuthCallback;

import com.quameren.android.R;

import kotlin.jvm.functions.Function1;

/**
 * The biometric gate of LockActivity when no key file exists: w() shows the system prompt, and
 * BiometricAuthCallback mode 0 hands true (success) or false (error or cancel) to callback.
 */
public final class BiometricGate {
    /**
     * The activity that hosts the prompt; it also supplies the title string and the executor.
     */
    public final AppCompatActivity activity;

    /**
     * Receives a Boolean result; it is held here so BiometricAuthCallback can reach it through
     * this gate.
     */
    public final Function1 callback;

    public BiometricGate(AppCompatActivity activity, Function1 callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final void showPrompt() {
        // 33023 is BIOMETRIC_WEAK | DEVICE_CREDENTIAL, the same set AppLockManager checks, so the
        // screen lock may stand in for a finger. With DEVICE_CREDENTIAL there is no negative button.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.lock_title_biometric))
                .setAllowedAuthenticators(33023)
                .build();
        // A new BiometricPrompt is built on every call, and authenticate shows it at once.
        new BiometricPrompt(activity, activity.getMainExecutor(), new BiometricAuthCallback(0, this))
                .authenticate(promptInfo);
    }
}
