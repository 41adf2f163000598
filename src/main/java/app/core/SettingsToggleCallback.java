/*
 * Handles settings switches that depend on a PIN, with kind choosing the setting. Kind 0 stores
 * app_lock, and kind 1 toggles disguise mode, asking for confirmation before turning it on. Kind 2
 * enables the decoy option through a confirmation dialog and turns it off via
 * VaultManager.setEraseMode, both only while the vault is open. Any other kind stores
 * save_private. Switching a protected feature on without a PIN opens PIN setup instead. hasPin is
 * captured when the callback is built and is not re-read.
 */
package app.core;

import android.content.Intent;
import android.widget.Toast;

import com.quameren.android.LockActivity;
import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.common.Done;
import kotlin.jvm.functions.Function1;

public final class SettingsToggleCallback implements Function1 {
    public final int kind;
    public final SettingsActivity activity;
    public final boolean hasPin;

    public SettingsToggleCallback(int kind, SettingsActivity activity, boolean hasPin) {
        this.kind = kind;
        this.activity = activity;
        this.hasPin = hasPin;
    }

    /**
     * A shorthand constructor that always builds kind 2.
     */
    public SettingsToggleCallback(boolean hasPin, SettingsActivity activity) {
        this.kind = 2;
        this.hasPin = hasPin;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                SettingsActivity settingsActivity = this.activity;
                boolean z = this.hasPin;
                boolean z2 = ((Boolean) obj).booleanValue();
                // Turning the lock off never needs a PIN.
                if (!z2) {
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("app_lock", false).apply();
                    settingsActivity.buildRows();
                } else if (z) {
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putBoolean("app_lock", true).apply();
                    // The current session is marked unlocked right after enabling the lock.
                    AppLockManager.unlocked = true;
                    settingsActivity.buildRows();
                } else {
                    // Without a PIN the preference stays unchanged and PIN setup opens instead.
                    settingsActivity.openPinSetup();
                }
                return Done.INSTANCE;
            case 1:
                SettingsActivity settingsActivity2 = this.activity;
                boolean z3 = this.hasPin;
                boolean z4 = ((Boolean) obj).booleanValue();
                if (!z4) {
                    // Turning disguise off applies at once and shows a long toast, since duration
                    // 1 is Toast.LENGTH_LONG.
                    Toast.makeText(settingsActivity2.getApplicationContext(), R.string.disguise_off, 1).show();
                    AppUtilsKt.setDisguiseMode(settingsActivity2, false);
                    settingsActivity2.buildRows();
                } else if (z3) {
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(settingsActivity2);
                    dialogBuilder.setTitle(R.string.disguise_enable_title);
                    dialogBuilder.setMessage(R.string.disguise_enable_body);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    // Enabling is left to the positive button's listener; cancel leaves everything
                    // unchanged.
                    dialogBuilder.setPositiveButton(R.string.disguise_enable, new SettingsClickListener(settingsActivity2, 0));
                    dialogBuilder.show();
                } else {
                    settingsActivity2.openPinSetup();
                }
                return Done.INSTANCE;
            case 2:
                SettingsActivity settingsActivity3 = this.activity;
                boolean z5 = ((Boolean) obj).booleanValue();
                boolean z6 = this.hasPin;
                // Kind 2 checks the PIN first, so even turning the option off opens PIN setup when
                // no PIN exists.
                if (!z6) {
                    settingsActivity3.openPinSetup();
                } else if (z5) {
                    if (VaultManager.isOpen()) {
                        MaterialAlertDialogBuilder dialogBuilder2 = new MaterialAlertDialogBuilder(settingsActivity3);
                        dialogBuilder2.setTitle(R.string.decoy_enable_title);
                        dialogBuilder2.setMessage(R.string.decoy_enable_body);
                        dialogBuilder2.setNegativeButton(android.R.string.cancel, null);
                        dialogBuilder2.setPositiveButton(R.string.decoy_enable, new SettingsClickListener(settingsActivity3, 3));
                        dialogBuilder2.show();
                    } else {
                        // A locked vault sends the user to the lock screen, whichever way the
                        // switch moved, instead of changing the setting.
                        settingsActivity3.startActivity(new Intent(settingsActivity3, (Class<?>) LockActivity.class));
                    }
                } else if (VaultManager.isOpen()) {
                    VaultManager.setEraseMode(settingsActivity3, false);
                    settingsActivity3.buildRows();
                } else {
                    settingsActivity3.startActivity(new Intent(settingsActivity3, (Class<?>) LockActivity.class));
                }
                return Done.INSTANCE;
            default:
                SettingsActivity settingsActivity4 = this.activity;
                boolean z8 = ((Boolean) obj).booleanValue();
                // save_private is written before the PIN check, so enabling without a PIN stores
                // true and then opens PIN setup.
                settingsActivity4.getSharedPreferences("vh_settings", 0).edit().putBoolean("save_private", z8).apply();
                if (!z8 || this.hasPin) {
                    settingsActivity4.buildRows();
                } else {
                    settingsActivity4.openPinSetup();
                }
                return Done.INSTANCE;
        }
    }
}
