package app.core;

import android.view.View;

import com.quameren.android.DownloadsActivity;
import com.quameren.android.SettingsActivity;

import kotlin.jvm.functions.Function1;

/**
 * Click listener for a download's pause/resume action (kind 0) and for pro-gated
 * switch rows in SettingsActivity (kind 1).
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final boolean proAllowed;
    public final boolean currentState;
    public final androidx.appcompat.app.AppCompatActivity activity;
    public final Object callback; // Function1<Boolean> for kind 1; DownloadTask for kind 0

    /**
     * Constructor parameter order selects the kind. (boolean, boolean, activity, task) gives kind
     * 0.
     */
    public ToggleClickListener(boolean proAllowed, boolean currentState, DownloadsActivity activity, DownloadTask task) {
        this.kind = 0;
        this.proAllowed = proAllowed;
        this.currentState = currentState;
        this.activity = activity;
        this.callback = task;
    }

    public ToggleClickListener(boolean proAllowed, SettingsActivity activity, boolean currentState, Function1 callback) {
        this.kind = 1;
        this.proAllowed = proAllowed;
        this.activity = activity;
        this.currentState = currentState;
        this.callback = callback;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: { // pause, or resume and start the download service
                DownloadsActivity a = (DownloadsActivity) activity;
                DownloadTask t = (DownloadTask) callback;
                // Pauses only when both flags are false. Any true flag resumes the job and starts
                // the download service.
                if (!proAllowed && !currentState) DownloadManager.INSTANCE.pauseJob(a, t.id);
                else {
                    DownloadManager.INSTANCE.resumeJob(a, t.id);
                    AppUtilsKt.startDownloadService(a);
                }
                return;
            }
            default: { // switch row: flips the state, turning it on may need pro
                // The pro screen opens only when a gated switch is turned on without access.
                // Turning it off always goes through.
                if (proAllowed && !LicenseManager.INSTANCE.hasAccess((SettingsActivity) activity) && !currentState) {
                    LicenseManager.startProActivity((SettingsActivity) activity, "setting");
                } else {
                    ((Function1) callback).invoke(!currentState);
                }
                return;
            }
        }
    }
}
