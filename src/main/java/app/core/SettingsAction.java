/*
 * Maps three settings rows onto PIN-related actions for a SettingsActivity, chosen by the integer
 * given at construction. Variants 0 and 2+ open the PIN setup screen directly, in modes 1 and 4,
 * but first check whether the vault is open. Variant 1 defers its work to the activity's unlock
 * gate.
 */
package app.core;

import android.content.Intent;

import app.refs.Intrinsics;
import kotlin.Unit;

import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function0;

/**
 * When the setting is disabled, every variant opens PIN setup. When enabled: 0 opens PIN setup in
 * mode 1, 1 runs SettingsCallback variant 2 after unlocking, and any other value uses mode 4.
 */
public final class SettingsAction implements Function0 {
    /**
     * 0 and 1 pick their own branch; every other value takes the default branch.
     */
    public final int classId;
    /**
     * Captured when the action was built; a PIN set or cleared later is not seen by this instance.
     */
    public final boolean hasPin;
    public final SettingsActivity activity;

    public SettingsAction(int i, SettingsActivity settingsActivity, boolean z) {
        this.classId = i;
        this.hasPin = z;
        this.activity = settingsActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                if (!this.hasPin) {
                    this.activity.openPinSetup();
                } else {
                    SettingsActivity settingsActivity = this.activity;
                    settingsActivity.getClass();
                    // When the vault is closed, the lock screen is started instead and the PIN
                    // setup intent is not sent, so the user has to tap again after unlocking.
                    if (VaultManager.isOpen()) {
                        Intent putExtra = new Intent(settingsActivity, PinSetupActivity.class).putExtra("mode", 1);
                        Intrinsics.checkValue("putExtra(...)", putExtra);
                        settingsActivity.startActivity(putExtra);
                    } else {
                        settingsActivity.startActivity(new Intent(settingsActivity, LockActivity.class));
                    }
                }
                return Unit.INSTANCE;
            case 1:
                if (!this.hasPin) {
                    this.activity.openPinSetup();
                } else {
                    // Unlike variants 0 and the default, no vault check happens here;
                    // runIfUnlocked decides when SettingsCallback variant 2 runs.
                    this.activity.runIfUnlocked(new SettingsCallback(this.activity, 2));
                }
                return Unit.INSTANCE;
            // Same steps as case 0 except for the mode extra, 4 instead of 1.
            default:
                if (!this.hasPin) {
                    this.activity.openPinSetup();
                } else {
                    SettingsActivity settingsActivity2 = this.activity;
                    settingsActivity2.getClass();
                    if (VaultManager.isOpen()) {
                        Intent putExtra2 = new Intent(settingsActivity2, PinSetupActivity.class).putExtra("mode", 4);
                        Intrinsics.checkValue("putExtra(...)", putExtra2);
                        settingsActivity2.startActivity(putExtra2);
                    } else {
                        settingsActivity2.startActivity(new Intent(settingsActivity2, LockActivity.class));
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
