/*
 * Click handler for DownloadsActivity. Kind 0 closes the screen, and any other kind sends the user
 * toward the private vault based on whether a key file exists, whether the vault is open, and
 * licensing.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PrivateActivity;

public final class DownloadsClickListener implements View.OnClickListener {
    public final int kind;
    public final DownloadsActivity activity;

    public DownloadsClickListener(DownloadsActivity downloadsActivity, int i) {
        this.kind = i;
        this.activity = downloadsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                int i = DownloadsActivity.NONE;
                this.activity.finish();
                return;
            default:
                Activity activity = this.activity;
                // With a key file, a closed vault sends the user to the lock screen first, and an
                // open vault goes straight to PrivateActivity.
                if (VaultManager.hasKeyFile(activity)) {
                    if (!VaultManager.isOpen()) {
                        activity.startActivity(AppUtilsKt.lockIntent(activity));
                        return;
                    }
                    activity.startActivity(new Intent(activity, PrivateActivity.class));
                    return;
                } else if (LicenseManager.INSTANCE.hasAccess(activity) || !VaultManager.listPrivateFiles(activity).isEmpty()) {
                    activity.startActivity(AppUtilsKt.pinSetupIntent(activity, "private"));
                    return;
                } else {
                    LicenseManager.startProActivity(activity, "private");
                    return;
                }
        }
    }
}
