/*
 * Cancels a download job when a stream row is clicked, but ignores the click if the dialog's
 * lastOpenTimes map holds a time for the same URL that is no more than 800 ms old. The map is only
 * read here, never written.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import app.refs.Intrinsics;
import app.vault.Found;
import app.vault.SiteOption;

import java.util.HashMap;

public final class DebouncedClickListener implements View.OnClickListener {
    /**
     * Found whose URL, or whose best format's URL, is the key into lastOpenTimes.
     */
    public final Found stream;
    /**
     * Download entry whose id names the job to cancel.
     */
    public final DownloadTask entry;
    public final VideoSheetDialog owner;

    public DebouncedClickListener(VideoSheetDialog videoSheetDialog, Found found, DownloadTask downloadTask) {
        this.owner = videoSheetDialog;
        this.stream = found;
        this.entry = downloadTask;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // uptimeMillis does not count deep sleep, so a change of wall clock cannot shift the 800
        // ms window.
        long uptimeMillis = SystemClock.uptimeMillis();
        VideoSheetDialog videoSheetDialog = this.owner;
        HashMap lastOpenTimes = videoSheetDialog.lastOpenTimes;
        Found found = this.stream;
        SiteOption pickBestFormat = videoSheetDialog.pickBestFormat(found);
        // pickBestFormat may return null, and so may its url; in either case the stream's own URL
        // is used as the key.
        String str = pickBestFormat != null ? pickBestFormat.url : null;
        if (str == null) {
            str = found.url;
        }
        Object obj = lastOpenTimes.get(str);
        Long l = (Long) obj;
        // A missing entry counts as 0, so the click goes through. Example: last time 10,000 and
        // now 10,500 gives 500, which is ignored; at 10,900 the gap is 900, which is over 800, so
        // the job is cancelled.
        if (uptimeMillis - (l != null ? l.longValue() : 0L) > 800) {
            DownloadManager downloadManager = DownloadManager.INSTANCE;
            Context context = videoSheetDialog.getContext();
            // Checks that getContext returned a value before it reaches the download manager.
            Intrinsics.checkValue("getContext(...)", context);
            downloadManager.cancelJob(context, this.entry.id);
        }
    }
}
