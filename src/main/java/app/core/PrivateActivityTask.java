/*
 * Runs one fixed step on a PrivateActivity, chosen by action: 0 reloads the list, 1 shows the
 * pending message, 2 closes the activity, and any other value shows the pro-required message. As a
 * Runnable it can be posted to the UI thread.
 */
package app.core;

import com.quameren.android.PrivateActivity;
import com.quameren.android.R;

public final class PrivateActivityTask implements Runnable {
    public final int action;
    public final PrivateActivity activity;

    public PrivateActivityTask(PrivateActivity privateActivity, int i) {
        this.action = i;
        this.activity = privateActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PrivateActivity privateActivity = this.activity;
        switch (this.action) {
            case 0:
                privateActivity.loadList();
                return;
            case 1:
                privateActivity.showPendingMessage();
                return;
            case 2:
                privateActivity.finish();
                return;
            default:
                privateActivity.showMessage(R.string.pro_required);
                return;
        }
    }
}
