package app.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quameren.android.PinSetupActivity;
import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import javax.crypto.Cipher;

import kotlin.jvm.functions.Function0;

/**
 * which selects the action: 0 opens the mobile quality chooser, 1 starts fingerprint enrolment,
 * and anything else handles the duress option.
 */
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
                x0.b_2 dialog = new x0.b_2(sa);
                dialog.l(R.string.pref_mobile_quality);
                // Exactly four entries are shown, so heightsLow must hold at least four values.
                CharSequence[] items = new String[4];
                for (int i = 0; i < 4; i++) {
                    items[i] = sa.formatQuality(q[i]);
                }
                int current = sa.getSharedPreferences("vh_settings", Context.MODE_PRIVATE)
                        .getInt("mobile_quality", 0);
                int checked = S0.g.a0(q, current);
                // A negative index falls back to the first item.
                if (checked < 0) checked = 0;
                f.b_2 params = (f.b_2) dialog.b;
                params.l = items;
                params.n = new SettingsClickListener(sa, q);
                params.q = checked;
                params.p = true;
                dialog.h();
                return R0.e_2.c;
            }
            case 1: {
                SettingsActivity sa = this.activity;
                boolean fake = VaultManager.isFakeVault();
                Cipher cipher;
                if (!fake) {
                    try {
                        // The old key is deleted first, so enrolment always works with a freshly
                        // created key.
                        VaultManager.deleteBioKey();
                        cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, VaultManager.getOrCreateBioKey());
                    } catch (Exception e) {
                        // Only the exception class is logged. Any failure leaves cipher null and
                        // ends in the not-enrolled toast.
                        Log.w("QuameRen", "fingerprint key failed: " + e.getClass().getSimpleName());
                        cipher = null;
                    }
                } else {
                    cipher = null;
                }
                // A fake vault never touches the key and shows the prompt without a cipher.
                if (fake || cipher != null) {
                    androidx.biometric.p_2 prompt = new androidx.biometric.p_2(sa, sa.getMainExecutor(),
                            new FingerprintEnrollCallback(fake, sa));
                    androidx.biometric.o_2 builder = new androidx.biometric.o_2();
                    builder.a = sa.getString(R.string.fingerprint_auth_title);
                    builder.b = sa.getString(R.string.cancel_button);
                    builder.c = 15;
                    androidx.biometric.o_2 info = builder.a();
                    if (cipher != null) {
                        prompt.b(info, new L0.o_2(cipher));
                    } else {
                        prompt.c(info, null);
                    }
                } else {
                    Toast.makeText(sa, R.string.fingerprint_not_enrolled, Toast.LENGTH_LONG).show();
                }
                return R0.e_2.c;
            }
            default: {
                SettingsActivity sa = this.activity;
                // With no fake vault visible, PIN setup opens in mode 3. Otherwise the user
                // chooses to set or remove the duress option.
                if (!VaultManager.isFakeVisible()) {
                    sa.startActivity(new Intent(sa, PinSetupActivity.class)
                            .putExtra("mode", 3));
                } else {
                    String[] opts = new String[]{sa.getString(R.string.duress_set), sa.getString(R.string.duress_remove)};
                    x0.b_2 dialog = new x0.b_2(sa);
                    dialog.l(R.string.pref_duress);
                    f.b_2 params = (f.b_2) dialog.b;
                    params.l = opts;
                    params.n = new SettingsClickListener(sa, 2);
                    dialog.h();
                }
            }
        }
        return R0.e_2.c;
    }
}
