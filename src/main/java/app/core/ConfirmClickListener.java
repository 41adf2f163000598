package app.core;

import android.view.View;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function0;

/**
 * Click listener for a download's remove/cancel action and for pro-gated setting rows;
 * {@code kind} selects the body.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity activity;
    public final Object target; // captured value (DownloadTask, Function0)
    /**
     * For kind 0, true removes the job and false cancels it. For other kinds, true gates the row
     * behind pro access.
     */
    public final boolean flag;

    public ConfirmClickListener(boolean flag, androidx.appcompat.app.AppCompatActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.flag = flag;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: { // DownloadsActivity: remove or cancel the job
                DownloadsActivity a = (DownloadsActivity) activity;
                DownloadTask task = (DownloadTask) target;
                boolean removeMode = flag;
                if (removeMode) DownloadManager.INSTANCE.removeJob(a, task.id);
                else           DownloadManager.INSTANCE.cancelJob(a, task.id);
                return;
            }
            default: { // SettingsActivity: setting row, gated behind pro when flag is set
                // The pro screen opens only when the flag is set and access is missing. The row's
                // action is skipped in that case.
                if (flag && !LicenseManager.INSTANCE.hasAccess((SettingsActivity) activity))
                    LicenseManager.startProActivity((SettingsActivity) activity, "setting");
                else
                    ((Function0) target).invoke();
                return;
            }
        }
    }
}
