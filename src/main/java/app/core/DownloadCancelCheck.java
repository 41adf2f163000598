/*
 * Tells a running DownloadTask whether to stop. Index 1 answers true on a cancel or a pause
 * request, and any other index answers true only on a cancel request.
 */
package app.core;

import kotlin.jvm.functions.Function0;

public final class DownloadCancelCheck implements Function0 {

    public final int index;

    public final DownloadTask owner;

    public DownloadCancelCheck(DownloadTask downloadtask, int i) {
        this.index = i;
        this.owner = downloadtask;
    }

    @Override
    public final Object invoke() {
        // The owner's flags are read on every call, so a request set after this object was built
        // is still seen.
        int i = index;
        DownloadTask downloadtask = owner;
        switch (i) {
            case 0:
                return Boolean.valueOf(downloadtask.cancelRequested);
            case 1:
                return Boolean.valueOf(downloadtask.cancelRequested || downloadtask.pauseRequested);
            default:
                return Boolean.valueOf(downloadtask.cancelRequested);
        }
    }
}
