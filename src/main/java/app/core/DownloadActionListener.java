package app.core;

import android.view.View;

/**
 * Click listener for a download row's action buttons: report a failed download
 * (kind 0) or open its page (kind 1).
 */
public final class DownloadActionListener implements View.OnClickListener {
    public final int kind;
    public final com.quameren.android.DownloadsActivity activity;
    public final DownloadTask item;

    /**
     * Argument order selects the kind. (task, activity) reports a failure, and (activity, task)
     * opens the page.
     */
    public DownloadActionListener(DownloadTask item, com.quameren.android.DownloadsActivity activity) {
        this.kind = 0; this.item = item; this.activity = activity;
    }

    public DownloadActionListener(com.quameren.android.DownloadsActivity activity, DownloadTask item) {
        this.kind = 1; this.activity = activity; this.item = item;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: { // report the failed download for its page
                // Falls back to a string resource when the task has no file name.
                String fname = item.errorMessage != null ? item.errorMessage : activity.getString(com.quameren.android.R.string.download_item_fallback);
                String report = "Download failed: " + fname;
                if (!DeviceKeys.instance.openReportPage(activity, item.pageUrl, report)) {
                    activity.showSnackbar(com.quameren.android.R.string.no_browser_for_report); // visible fallback
                }
                return;
            }
            default: { // open the download's page in WebActivity
                // Sends ACTION_VIEW with the page URL explicitly to WebActivity.
                activity.startActivity(new android.content.Intent(activity, com.quameren.android.WebActivity.class)
                        .setAction(android.content.Intent.ACTION_VIEW)
                        .setData(android.net.Uri.parse(item.pageUrl)));
                return;
            }
        }
    }
}
