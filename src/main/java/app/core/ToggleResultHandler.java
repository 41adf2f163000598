/*
 * Handles the result of the biometric toggle in settings; its argument is the toggle's new state.
 * Without a PIN, the PIN setup screen opens whatever the state. Turning it off clears the stored
 * biometric box and rebuilds the settings rows. Turning it on runs SettingsCallback variant 1
 * behind the unlock gate, but only when biometrics were reported ready; otherwise nothing happens.
 */
package app.core;

import kotlin.Unit;

import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function1;

public final class ToggleResultHandler implements Function1 {
    public final boolean hasPin;
    public final SettingsActivity activity;
    public final boolean biometricReady;

    public ToggleResultHandler(boolean z, SettingsActivity settingsActivity, boolean z2) {
        this.hasPin = z;
        this.activity = settingsActivity;
        this.biometricReady = z2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Casts straight to Boolean, so a null or non-Boolean argument throws.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        boolean z = this.hasPin;
        SettingsActivity settingsActivity = this.activity;
        if (!z) {
            settingsActivity.openPinSetup();
        } else if (!booleanValue) {
            VaultManager.clearBiometricBox(settingsActivity);
            // Rows are rebuilt so the list reflects the cleared box at once.
            settingsActivity.buildRows();
        } else if (this.biometricReady) {
            settingsActivity.runIfUnlocked(new SettingsCallback(settingsActivity, 1));
        }
        return Unit.INSTANCE;
    }
}
