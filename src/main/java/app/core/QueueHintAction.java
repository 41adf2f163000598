/*
 * Puts a new download job on DownloadManager's shared job list when invoked, then tells the user
 * about it. Built with a BrowserActivity, it records the job id, queues the task, saves the open
 * jobs, starts the download service and refreshes the detector dialog. Built with a WebActivity,
 * it queues the same way. If showHints is set, it then shows exactly one snackbar: a one-time
 * queue hint, else a one-time gallery hint, else a plain queued message. Last, it refreshes the
 * activity's popup.
 */
package app.core;

import android.content.SharedPreferences;

import com.quameren.android.R;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import app.base.Unit;
import app.collections.CollectionUtils;
import kotlin.collections.EmptySet;
import app.collections.MapUtils;
import app.refs.Intrinsics;
import com.google.android.material.snackbar.Snackbar;

public final class QueueHintAction implements Function0 {

    public final WebActivity activity;

    public final String url;

    public final DownloadTask task;

    public final boolean showHints;

    public final boolean isPrivate;

    public QueueHintAction(WebActivity webActivity, String url, DownloadTask downloadTask, boolean showHints, boolean fromGallery) {
        this.activity = webActivity;
        this.url = url;
        this.task = downloadTask;
        this.showHints = showHints;
        this.isPrivate = fromGallery;
    }

    /** BrowserActivity's download start: the job joins the list and the service starts. */
    public BrowserActivity browser;

    /**
     * activity is null in this form, so invoke must take the browser branch. browser is set just
     * after the main constructor runs.
     */
    public QueueHintAction(BrowserActivity browser, String url, DownloadTask downloadTask) {
        this((WebActivity) null, url, downloadTask, false, false);
        this.browser = browser;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        BrowserActivity browser = this.browser;
        // The browser branch returns early and never shows snackbars.
        if (browser != null) {
            browser.getJobIds().put(this.url, Integer.valueOf(this.task.id));
            DownloadManager.jobs.add(this.task);
            DownloadManager.notifyChanged(true);
            DownloadManager.INSTANCE.saveOpenJobs(browser);
            AppUtilsKt.startDownloadService(browser);
            if (browser.getDetectorDialog() != null) {
                browser.getDetectorDialog().onState();
            }
            return Unit.INSTANCE;
        }
        WebActivity webActivity = this.activity;
        String url = this.url;
        DownloadTask downloadTask = this.task;
        boolean showHints = this.showHints;
        boolean fromGallery = this.isPrivate;
        webActivity.jobIds.put(url, Integer.valueOf(downloadTask.id));
        boolean hasActiveJobs = false;
        // The scan for other QUEUED, RUNNING or MERGING jobs runs before the new task is added
        // below, so the task never counts itself. With license access the scan is skipped and
        // hasActiveJobs stays false, so the queue hint cannot show.
        if (!LicenseManager.INSTANCE.hasAccess(webActivity)) {
            List jobs = CollectionUtils.toList(DownloadManager.jobs);
            if (!jobs.isEmpty()) {
                for (DownloadTask otherTask : (List<DownloadTask>) jobs) {
                    if (otherTask.state == DownloadState.QUEUED || otherTask.state == DownloadState.RUNNING || otherTask.state == DownloadState.MERGING) {
                        hasActiveJobs = true;
                        break;
                    }
                }
            }
        }
        DownloadManager downloadManager = DownloadManager.INSTANCE;
        DownloadManager.jobs.add(downloadTask);
        DownloadManager.notifyChanged(true);
        downloadManager.saveOpenJobs(webActivity);
        AppUtilsKt.startDownloadService(webActivity);
        // Each hint is shown only once; shown hints are remembered in the "hints" set.
        hints:
        if (showHints) {
            // A missing "hints" key reads as the empty set.
            Set emptySet = EmptySet.INSTANCE;
            if (hasActiveJobs) {
                Set<String> stringSet = webActivity.getSharedPreferences("vh_settings", 0).getStringSet("hints", emptySet);
                if (stringSet == null) {
                    stringSet = emptySet;
                }
                if (!stringSet.contains("queue")) {
                    SharedPreferences.Editor editor = webActivity.getSharedPreferences("vh_settings", 0).edit();
                    // A set returned by getStringSet must not be modified, so a new set is built
                    // with room for one more entry. It is written back with apply(), which saves
                    // asynchronously.
                    LinkedHashSet linkedHashSet = new LinkedHashSet(MapUtils.mapCapacity(stringSet.size() + 1));
                    linkedHashSet.addAll(stringSet);
                    linkedHashSet.add("queue");
                    editor.putStringSet("hints", linkedHashSet).apply();
                    CharSequence text = webActivity.getText(R.string.hint_queue);
                    Intrinsics.checkNotNullExpressionValue("getText(...)", text);
                    Snackbar queueSnackbar = webActivity.showSnackbar(8000, text);
                    queueSnackbar.setAction(R.string.yes, new BrowserClickListener(webActivity, 8));
                    queueSnackbar.show();
                    // Leaving the labeled block skips the later snackbars, so each call shows at
                    // most one.
                    break hints;
                }
            }
            // The gallery hint needs a task not marked fromGallery, no license access and a
            // non-empty DownloadManager.listSaved result, and it shows only if it has not been
            // shown before.
            if (!fromGallery && !LicenseManager.INSTANCE.hasAccess(webActivity) && !DownloadManager.listSaved(webActivity).isEmpty()) {
                Set<String> stringSet2 = webActivity.getSharedPreferences("vh_settings", 0).getStringSet("hints", emptySet);
                if (stringSet2 == null) {
                    stringSet2 = emptySet;
                }
                if (!stringSet2.contains("gallery")) {
                    SharedPreferences.Editor editor2 = webActivity.getSharedPreferences("vh_settings", 0).edit();
                    LinkedHashSet linkedHashSet2 = new LinkedHashSet(MapUtils.mapCapacity(stringSet2.size() + 1));
                    linkedHashSet2.addAll(stringSet2);
                    linkedHashSet2.add("gallery");
                    editor2.putStringSet("hints", linkedHashSet2).apply();
                    CharSequence text2 = webActivity.getText(R.string.tip_gallery_vault);
                    Intrinsics.checkNotNullExpressionValue("getText(...)", text2);
                    Snackbar gallerySnackbar = webActivity.showSnackbar(8000, text2);
                    gallerySnackbar.setAction(R.string.yes, new BrowserClickListener(webActivity, 9));
                    gallerySnackbar.show();
                    break hints;
                }
            }
            // Reached when no hint was due; the wording depends on fromGallery.
            String message = webActivity.getString(fromGallery ? R.string.queued_download_later : R.string.queued_download);
            Intrinsics.checkNotNull(message);
            Snackbar queuedSnackbar = webActivity.showSnackbar(0, message);
            queuedSnackbar.setAction(R.string.action_downloads, new BrowserClickListener(webActivity, 10));
            queuedSnackbar.show();
        }
        // The popup is refreshed whether or not showHints was set.
        VideoSheetDialog videoSheetDialog = webActivity.popup;
        if (videoSheetDialog != null) {
            videoSheetDialog.refresh();
        }
        return Unit.INSTANCE;
    }
}
