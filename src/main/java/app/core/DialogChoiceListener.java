/*
 * Handles a click in a dialog for one of two activities, chosen by the action given at
 * construction: 0 stores the chosen sort order of the vault list, and any other value removes the
 * stored licence token.
 */
package app.core;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;


import com.quameren.android.PrivateActivity;
import com.quameren.android.ProActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AppCompatActivity target;

    public DialogChoiceListener(AppCompatActivity activity, int i) {
        this.action = i;
        this.target = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        // The casts depend on action: 0 needs a PrivateActivity target and every other value a
        // ProActivity, otherwise a ClassCastException is thrown.
        switch (this.action) {
            case 0:
                PrivateActivity privateActivity = (PrivateActivity) this.target;
                c1.e_2.e("ctx", privateActivity);
                // The clicked index is saved as it is, so the third option stores 2, and the list
                // is rebuilt after the dialog closes.
                privateActivity.getSharedPreferences("vh_settings", 0).edit().putInt("vault_sort", i).apply();
                dialog.dismiss();
                privateActivity.updateList();
                return;
            default:
                LicenseManager licenseManager = LicenseManager.INSTANCE;
                ProActivity proActivity = (ProActivity) this.target;
                c1.e_2.e("ctx", proActivity);
                // apply() updates the in-memory preferences at once, so refreshLicenseUi already
                // sees the token gone.
                proActivity.getSharedPreferences("vh_pro", 0).edit().remove("token").apply();
                proActivity.refreshLicenseUi();
                return;
        }
    }
}
