/*
 * Handles the settings screen's dialog buttons, with mode choosing the action. Modes 0, 1 and 3
 * change a setting. Mode 2 opens a second confirmation dialog whose positive button is a new
 * listener in mode 4 or 5. Mode 4 opens PIN setup, and any other mode turns the fake vault off.
 * Every branch that changes a setting ends with buildRows, so the activity's list shows the new
 * state. Any exception thrown inside onClick, checked ones included, leaves it unchanged through
 * sneakyThrow.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.refs.NullChecks;
import app.vault.KeySlot;
import app.vault.VaultUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.SettingsActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class SettingsClickListener implements DialogInterface.OnClickListener {

    /**
     * Fixed at construction; every value other than 0 to 4 runs the fake-vault branch.
     */
    public final int mode;
    public final SettingsActivity activity;

    /**
     * Always builds a mode 1 listener, the mobile quality choice list; the array argument is
     * ignored.
     */
    public SettingsClickListener(SettingsActivity settingsActivity, int[] unused) {
        this.mode = 1;
        this.activity = settingsActivity;
    }

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int v) {
        try {
            switch (mode) {
                case 0: {
                    int i = SettingsActivity.DEFAULT_INDEX;
                    SettingsActivity settingsactivity = activity;
                    Toast.makeText(settingsactivity.getApplicationContext(), 2131886186, Toast.LENGTH_LONG).show();
                    AppUtilsKt.setDisguiseMode(settingsactivity, true);
                    AppLockManager lockManager = AppLockManager.INSTANCE;
                    AppLockManager.lockNow();
                    settingsactivity.buildRows();
                    return;
                }
                case 1: {
                    int i1 = SettingsActivity.DEFAULT_INDEX;
                    // v is the tapped row of the choice list and indexes AppUtilsKt.heightsLow
                    // directly, so that array needs one entry per row; for example, row 2 stores
                    // heightsLow[2] as "mobile_quality".
                    int i2 = AppUtilsKt.heightsLow[v];
                    SettingsActivity settingsActivity = activity;
                    NullChecks.checkParameter("ctx", settingsActivity);
                    settingsActivity.getSharedPreferences("vh_settings", 0).edit().putInt("mobile_quality", i2).apply();
                    dialogInterface.dismiss();
                    settingsActivity.buildRows();
                    return;
                }
                case 2: {
                    int j1 = SettingsActivity.DEFAULT_INDEX;
                    SettingsActivity context = activity;
                    // Row 0 leads to the confirmation whose positive button becomes mode 4 (PIN
                    // setup); any other row leads to the one that becomes the default fake-vault
                    // branch.
                    if (v == 0) {
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
                        dialogBuilder.setTitle(2131886227);
                        dialogBuilder.setMessage(2131886225);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        dialogBuilder.setPositiveButton(2131886226, new SettingsClickListener(context, 4));
                        dialogBuilder.show();
                        return;
                    }
                    MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
                    dialogBuilder.setTitle(2131886230);
                    dialogBuilder.setMessage(2131886229);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    dialogBuilder.setPositiveButton(2131886228, new SettingsClickListener(context, 5));
                    dialogBuilder.show();
                    return;
                }
                case 3: {
                    int k1 = SettingsActivity.DEFAULT_INDEX;
                    SettingsActivity context = activity;
                    VaultManager.setEraseMode(context, true);
                    context.buildRows();
                    return;
                }
                case 4: {
                    int l1 = SettingsActivity.DEFAULT_INDEX;
                    SettingsActivity context = activity;
                    NullChecks.checkParameter("ctx", context);
                    // PinSetupActivity is started with the integer extra "mode" set to 3, and no
                    // result is awaited.
                    Intent intent = new Intent(context, PinSetupActivity.class).putExtra("mode", 3);
                    NullChecks.checkExpressionValue("putExtra(...)", intent);
                    context.startActivity(intent);
                    return;
                }
                default: {
                    SettingsActivity context = activity;
                    int m1 = SettingsActivity.DEFAULT_INDEX;
                    NullChecks.checkParameter("ctx", context);
                    // The whole check and reset runs under VaultManager.lock, so other code
                    // holding the same lock cannot see the key file, the fake directory and the
                    // saved state half changed.
                    Object lock = VaultManager.lock;
                    synchronized (lock) {
                        // When VaultManager.isFakeVault() is true, only fakeFlag is cleared; the
                        // key file, the directory and the saved state are left untouched.
                        if (VaultManager.isFakeVault()) {
                            VaultManager.fakeFlag = false;
                        } else {
                            OpenVault keys = VaultManager.state;
                            // Only the real vault's keys may turn the fake vault off.
                            if (keys != null && keys.slot != 0) {
                                keys = null;
                            }
                            // Missing keys, or keys from a slot other than 0, throw an
                            // IOException, which sneakyThrow carries out of onClick unchecked;
                            // nothing has been changed by then.
                            boolean keysMissing = keys == null;
                            if (keysMissing) {
                                throw new IOException("vault is locked");
                            }

                            // The key file must hold at least two slots; slot 1 gets a new random
                            // key at slot 0's round count, and slot 1's id selects the directory emptied below.
                            app.vault.VaultKeys realKeyFile = VaultManager.loadKeyFile(context);
                            int realKeySlotId = ((KeySlot) realKeyFile.slots.get(0)).rounds;
                            VaultUtils.INSTANCE.resetSecondSlot(realKeyFile, realKeySlotId);
                            // The rewritten key file is saved before any file is deleted.
                            VaultManager.saveVaultKeys(context, realKeyFile);

                            File realFakeVaultDir = VaultManager.getVaultDir(context, ((KeySlot) realKeyFile.slots.get(1)).id);
                            // listFiles returns null when the path is not a readable directory,
                            // and then nothing is deleted. Only direct entries are removed, and
                            // File.delete leaves any non-empty subdirectory in place.
                            File[] filesInFakeVault = realFakeVaultDir.listFiles();
                            if (filesInFakeVault != null) {
                                for (File fileInFakeVault : filesInFakeVault) {
                                    fileInFakeVault.delete();
                                }
                            }

                            // The state is read and written with the real vault's keys.
                            // JSONObject.put returns the same object, so newVaultState is the
                            // loaded state with "fake" set to false.
                            JSONObject currentVaultState = VaultManager.loadState(keys);
                            JSONObject newVaultState = currentVaultState.put("fake", false);
                            NullChecks.checkExpressionValue("put(...)", newVaultState);
                            VaultManager.saveState(keys, newVaultState);
                        }
                    }
                    context.buildRows();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown as the same object, not wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions through a method that cannot declare them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original exception is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
