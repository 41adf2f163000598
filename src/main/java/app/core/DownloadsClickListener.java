package app.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PrivateActivity;

/**
 * Click handler for DownloadsActivity. Kind 0 closes the screen, and any other kind opens the
 * private section.
 */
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
                VaultKeys keys = VaultManager.keys;
                // An existing key file is checked first. An open vault goes to PrivateActivity and
                // a closed one goes to the lock screen.
                if (VaultManager.hasKeyFile(activity)) {
                    if (!VaultManager.isOpen()) {
                        int i2 = LockActivity.NONE;
                        activity.startActivity(AppUtilsKt.createLockIntent(activity));
                        return;
                    }
                    activity.startActivity(new Intent(activity, PrivateActivity.class));
                    return;
                } else if (StorageHelper.features.isEnabled(activity) || !VaultManager.listPrivateFiles(activity).isEmpty()) {
                    int i3 = PinSetupActivity.DEFAULT_MODE;
                    activity.startActivity(AppUtilsKt.pinSetupIntent(activity, "private"));
                    return;
                } else {
                    StorageHelper.openSection(activity, "private");
                    return;
                }
        }
    }
}
