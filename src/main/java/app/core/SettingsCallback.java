/*
 * Runs one of three settings actions on the given SettingsActivity, picked by which: a
 * single-choice dialog for mobile video quality, fingerprint enrollment through BiometricPrompt,
 * or the duress PIN option. Choices flow on to SettingsClickListener or FingerprintEnrollCallback,
 * which receive the activity. The quality listener also gets the same heights array that built the
 * rows, so a clicked position maps back to a height.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;

import app.collections.ByteArrays;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.quameren.android.PinSetupActivity;
import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import javax.crypto.Cipher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SettingsCallback implements Function0 {
    public final int which;
    public final SettingsActivity activity;

    public SettingsCallback(SettingsActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (which) {
            case 0: {
                SettingsActivity sa = this.activity;
                int[] q = AppUtilsKt.heightsLow;
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(sa);
                dialog.setTitle(R.string.pref_mobile_quality);
                CharSequence[] items = new String[4];
                // Exactly four rows are built, so heightsLow must hold at least four values or
                // this loop indexes past its end.
                for (int i = 0; i < 4; i++) {
                    items[i] = sa.formatQuality(q[i]);
                }
                int current = sa.getSharedPreferences("vh_settings", Context.MODE_PRIVATE)
                        .getInt("mobile_quality", 0);
                int checked = ByteArrays.indexOf(q, current);
                // A negative index from the lookup of the saved height selects the first row.
                if (checked < 0) checked = 0;
                dialog.setSingleChoiceItems(items, checked, new SettingsClickListener(sa, q));
                dialog.show();
                return Unit.INSTANCE;
            }
            case 1: {
                SettingsActivity sa = this.activity;
                boolean fake = VaultManager.isFakeVault();
                Cipher cipher;
                // In the fake vault no key is touched and the prompt runs without a crypto object.
                // Otherwise the old biometric key is deleted before getOrCreateBioKey runs, so the
                // cipher is initialised against the key obtained after that deletion.
                if (!fake) {
                    try {
                        VaultManager.deleteBioKey();
                        cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, VaultManager.getOrCreateBioKey());
                    } catch (Exception e) {
                        Log.w("QuameRen", "fingerprint key failed: " + e.getClass().getSimpleName());
                        cipher = null;
                    }
                } else {
                    cipher = null;
                }
                // The prompt appears for the fake vault or when a cipher was made; the real vault
                // without a cipher only shows a toast.
                if (fake || cipher != null) {
                    BiometricPrompt prompt = new BiometricPrompt(sa, sa.getMainExecutor(),
                            new FingerprintEnrollCallback(fake, sa));
                    BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                    builder.setTitle(sa.getString(R.string.fingerprint_auth_title));
                    builder.setNegativeButtonText(sa.getString(R.string.cancel_button));
                    builder.setAllowedAuthenticators(15);
                    BiometricPrompt.PromptInfo info = builder.build();
                    // Only the real vault passes the cipher in a CryptoObject, so authentication
                    // is tied to that key.
                    if (cipher != null) {
                        prompt.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
                    } else {
                        prompt.authenticate(info);
                    }
                } else {
                    Toast.makeText(sa, R.string.fingerprint_not_enrolled, Toast.LENGTH_LONG).show();
                }
                return Unit.INSTANCE;
            }
            default: {
                SettingsActivity sa = this.activity;
                // When isFakeVisible is false, PinSetupActivity opens straight away with mode 3;
                // otherwise a two-item set or remove dialog is handed to SettingsClickListener
                // with 2.
                if (!VaultManager.isFakeVisible()) {
                    sa.startActivity(new Intent(sa, PinSetupActivity.class)
                            .putExtra("mode", 3));
                } else {
                    String[] opts = new String[]{sa.getString(R.string.duress_set), sa.getString(R.string.duress_remove)};
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(sa);
                    dialog.setTitle(R.string.pref_duress);
                    dialog.setItems(opts, new SettingsClickListener(sa, 2));
                    dialog.show();
                }
            }
        }
        // The default branch has no return of its own and falls through to here.
        return Unit.INSTANCE;
    }
}
