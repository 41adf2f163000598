/*
 * Clears the download history first and then every per-site choice, both through ctx. If the first
 * call throws, the second does not run.
 */
package app.core;

import android.content.Context;

/**
 * App data outside the vault that the erase after the tenth wrong PIN removes too: the history of
 * private downloads and the per-site choices.
 */
public abstract class AppData {
    public static void clear(Context ctx) {
        DownloadManager.clearHistory(ctx);
        SitePrefs.clearAll(ctx);
    }
}
