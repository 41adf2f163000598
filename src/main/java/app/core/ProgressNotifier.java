/*
 * Forwards a download progress value to AppUpdater and to the attached StatusUpdater, if there is
 * one. It does this only while AppUpdater.downloading is still set.
 */
package app.core;

import kotlin.Pair;

public final class ProgressNotifier implements Runnable {
    public final int progress;

    public ProgressNotifier(int progress) {
        this.progress = progress;
    }

    @Override
    public final void run() {
        int progress = this.progress;
        // ResultDispatchTask clears this flag when the download ends. Any progress post that
        // arrives after that is dropped, so it cannot overwrite the final status.
        if (AppUpdater.downloading.get()) {
            AppUpdater.progress = progress;
            Pair attached = AppUpdater.attached;
            if (attached != null) {
                StatusUpdater listener = (StatusUpdater) attached.getSecond();
                if (listener != null) {
                    listener.updateStatus(progress);
                }
            }
        }
    }
}
