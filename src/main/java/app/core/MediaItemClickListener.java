/*
 * Handles a tap on a download entry in the video sheet, with kind choosing the action. Kind 1
 * opens the finished item, and every other kind resumes the download job and starts the download
 * service. A private item goes through the vault, which must be unlocked and still hold the entry.
 * A public item is first probed through its content URI and then handed to an external viewer. If
 * the probe fails, the job and its history record are purged and a snackbar reports that the
 * download is gone.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;

import com.quameren.android.PlayerActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.R;
import com.quameren.android.WebActivity;

import app.vault.VaultUtils;

public final class MediaItemClickListener implements View.OnClickListener {
    /**
     * Kind 1 opens the item; any other value, 0 included, resumes the job.
     */
    public final int kind;
    public final VideoSheetDialog dialog;
    public final DownloadTask item;

    public MediaItemClickListener(VideoSheetDialog dialog, DownloadTask item, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                VideoSheetDialog browserDialog = this.dialog;
                DownloadTask downloadTask = this.item;
                DownloadManager downloadManager2 = DownloadManager.INSTANCE;
                Context context4 = browserDialog.getContext();
                // The job is looked up by the task id, and the service is started only after the
                // resume call.
                downloadManager2.resumeJob(context4, downloadTask.id);
                Context context5 = browserDialog.getContext();
                AppUtilsKt.startDownloadService(context5);
                return;
            case 1:
                VideoSheetDialog bd = this.dialog;
                DownloadTask item = this.item;
                long now = SystemClock.uptimeMillis();
                // lastOpenTimes is keyed by the item URL. With no entry the last time counts as 0,
                // so a first tap passes unless uptime is still under 800 ms.
                Long l = (Long) bd.lastOpenTimes.get(item.url);
                // Ignore taps that come within 800 ms of the last open.
                if (now - (l != null ? l.longValue() : 0L) < 800) {
                    return;
                }
                if (item.isPrivate) {
                    Activity mediaActivity = bd.activity;
                    String str = item.vaultEntryId;
                    // A locked vault sends the user to the lock screen; nothing is opened on this
                    // tap.
                    if (!VaultManager.isOpen()) {
                        mediaActivity.startActivity(AppUtilsKt.lockIntent(mediaActivity));
                    } else if (str == null || VaultManager.getEntry(str) == null) {
                        mediaActivity.startActivity(new Intent(mediaActivity, (Class<?>) PrivateActivity.class));
                    } else {
                        // The player receives the vault entry id under the extra "id".
                        Intent putExtra = new Intent((Context) mediaActivity, (Class<?>) PlayerActivity.class).putExtra("id", str);
                        mediaActivity.startActivity(putExtra);
                    }
                    return;
                } else {
                    Uri uri = item.fileUri;
                    if (uri != null) {
                        Context ctx = bd.getContext();
                        // Make sure the downloaded file still exists before opening it.
                        try {
                            // Opening read-only and closing at once only proves that the URI still
                            // resolves. Any exception, such as a deleted file, leads to the
                            // cleanup below.
                            ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(uri, "r");
                            if (fd != null) {
                                fd.close();
                            }
                        } catch (Exception e) {
                            DownloadManager downloadManager = DownloadManager.INSTANCE;
                            Context context = bd.getContext();
                            // The stale job is removed by id and its history record by the URI
                            // string, so the missing file stops being listed.
                            downloadManager.removeJob(context, item.id);
                            Context context2 = bd.getContext();
                            String uri2 = uri.toString();
                            DownloadManager.removeFromHistory(context2, uri2);
                            // The message goes to the dialog's browser view when there is one, and
                            // otherwise to the hosting activity.
                            if (bd.browser != null) {
                                bd.browser.makeSnackbar(bd.getContext().getText(R.string.download_gone), 0).show();
                                return;
                            }
                            WebActivity mediaActivity2 = bd.activity;
                            CharSequence text = mediaActivity2.getText(R.string.download_gone);
                            mediaActivity2.showSnackbar(0, text).show();
                            return;
                        }
                        String userAgent = item.extension;
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the
                        // content URI. extension is used as the extension, and an empty value
                        // falls back to mp4.
                        Intent addFlags = new Intent("android.intent.action.VIEW").setDataAndType(uri, VaultUtils.mimeForExtension(userAgent.length() == 0 ? "mp4" : userAgent)).addFlags(1);
                        AppLockManager.extendGrace();
                        Context context3 = bd.getContext();
                        // A failure to start the viewer, such as no app handling the MIME type, is
                        // swallowed with no message.
                        try {
                            context3.startActivity(addFlags);
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    } else {
                        // A public item without a file URI is ignored.
                        return;
                    }
                }
            default:
                // Same as kind 0: resume the job by id, then start the download service.
                VideoSheetDialog bd3 = this.dialog;
                DownloadTask item2 = this.item;
                DownloadManager downloadManager3 = DownloadManager.INSTANCE;
                Context context6 = bd3.getContext();
                downloadManager3.resumeJob(context6, item2.id);
                Context context7 = bd3.getContext();
                AppUtilsKt.startDownloadService(context7);
                return;
        }
    }
}
