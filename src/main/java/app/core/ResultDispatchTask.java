/*
 * Finishes an update download. It clears the downloading flag and the progress, and reports the
 * outcome to the attached StatusUpdater. On success it either installs the file through the
 * attached activity or keeps it in AppUpdater.pendingApk. In every case it then calls
 * onDownloadFinished.
 */
package app.core;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import kotlin.Pair;

public final class ResultDispatchTask implements Runnable {
    public final boolean success;
    public final File file;
    public final Context context;

    public ResultDispatchTask(boolean success, File file, Context context) {
        this.success = success;
        this.file = file;
        this.context = context;
    }

    @Override
    public final void run() {
        boolean success = this.success;
        File file = this.file;
        Context context = this.context;
        // Clearing the flag first makes any ProgressNotifier still queued skip its update.
        AppUpdater.downloading.set(false);
        int progress = -1;
        AppUpdater.progress = -1;
        Pair attached = AppUpdater.attached;
        if (attached != null) {
            StatusUpdater listener = (StatusUpdater) attached.getSecond();
            if (listener != null) {
                // -2 reports a failed download
                listener.updateStatus(!success ? -2 : progress);
            }
        }
        if (success) {
            if (attached != null) {
                AppUpdater.install((Activity) attached.getFirst(), file);
            } else {
                // With no activity attached, the file is kept in pendingApk instead of being
                // installed.
                AppUpdater.pendingApk = file;
            }
        }
        AppUpdater.onDownloadFinished(context);
    }
}
