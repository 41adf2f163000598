/*
 * Runnable for DownloadsActivity. Kind 0 counts live vault entries and hands the count to the UI
 * thread as a UiAction of kind 2; any other kind calls startCountThread.
 */
package app.core;

import app.tasks.UiAction;

import com.quameren.android.DownloadsActivity;

public final class DownloadsTask implements Runnable {
    public final int kind;
    public final DownloadsActivity activity;

    public DownloadsTask(DownloadsActivity downloadsActivity, int i) {
        this.kind = i;
        this.activity = downloadsActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                int i = DownloadsActivity.NONE;
                // Stays -1 when listing throws, so the UI receives -1 instead of a count.
                int i2 = -1;
                try {
                    i2 = VaultManager.listLiveEntries().size();
                } catch (Exception e) {
                }
                DownloadsActivity downloadsActivity = this.activity;
                downloadsActivity.runOnUiThread(new UiAction(downloadsActivity, i2, 2));
                return;
            default:
                int i3 = DownloadsActivity.NONE;
                this.activity.startCountThread();
                return;
        }
    }
}
