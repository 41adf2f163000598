/*
 * Reports the outcome of an operation, with the flag choosing between two texts in each case. Kind
 * 0 rebuilds the downloads list and then shows a snackbar, kind 1 shows a message on
 * PrivateActivity, and any other kind shows a status on ProActivity.
 */
package app.core;

import androidx.appcompat.app.AppCompatActivity;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.ProActivity;

public final class StatusMessageRunnable implements Runnable {
    public final int kind;
    public final boolean flag;
    public final AppCompatActivity activity;

    public StatusMessageRunnable(AppCompatActivity serviceContext, boolean z, int i) {
        this.kind = i;
        this.activity = serviceContext;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Text used when the flag is false for kinds 0 and 1; a true flag swaps in a different
        // resource for each kind.
        int i = 2131886339;
        AppCompatActivity serviceContext = this.activity;
        boolean z = this.flag;
        switch (this.kind) {
            case 0:
                DownloadsActivity downloadsActivity = (DownloadsActivity) serviceContext;
                downloadsActivity.rebuildItems();
                if (z) {
                    i = 2131886341;
                }
                downloadsActivity.showSnackbar(i);
                return;
            case 1:
                if (z) {
                    i = 2131886340;
                }
                ((PrivateActivity) serviceContext).showMessage(i);
                return;
            default:
                ProActivity proActivity = (ProActivity) serviceContext;
                Integer valueOf = Integer.valueOf(z ? 2131886511 : 2131886469);
                // The second argument is true exactly when the flag is false.
                proActivity.showStatus(valueOf, !z);
                return;
        }
    }
}
