package app.core;

import app.util.Unit;

import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function1;

public final class ToggleResultHandler implements Function1 {
    public final boolean enabled;
    public final SettingsActivity activity;
    public final boolean flag;

    public ToggleResultHandler(boolean z, SettingsActivity settingsActivity, boolean z2) {
        this.enabled = z;
        this.activity = settingsActivity;
        this.flag = z2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        boolean z = this.enabled;
        SettingsActivity settingsActivity = this.activity;
        if (!z) {
            settingsActivity.openPinSetup();
        } else if (!booleanValue) {
            VaultManager.clearSlotCache(settingsActivity);
            settingsActivity.buildRows();
        } else if (this.flag) {
            settingsActivity.runIfUnlocked(new SettingsCallback(settingsActivity, 1));
        }
        return Unit.instance;
    }
}
