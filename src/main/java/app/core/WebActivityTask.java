/*
 * Runs one UI step for a browser screen, chosen by action, and is posted to the UI thread by
 * WebActivityInvoker. With browser set the numbering differs: 0 checks for an app update, 4
 * restores the fab scale, and the others refresh the fab. For a WebActivity, 0 restores the fab
 * scale and 1 may show one-time hint snackbars. Action 2 shows the update prompt plus a notice of
 * finished downloads, 4 shows only the update prompt, and 3 and the others update the fab state.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

import app.refs.Intrinsics;

public final class WebActivityTask implements Runnable {
    public final int action;
    public final WebActivity activity;

    public WebActivityTask(WebActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /** BrowserActivity's steps: 0 the update prompt, 4 the fab back to full scale, others the fab state. */
    public BrowserActivity browser;

    public WebActivityTask(BrowserActivity browser, int action) {
        this((WebActivity) null, action);
        this.browser = browser;
    }

    @Override
    public final void run() {
        if (this.browser != null) {
            if (this.action == 0) {
                this.browser.checkAppUpdate();
            } else if (this.action == 4) {
                // The fab is animated back to scale 1 on both axes over 160 ms.
                this.browser.fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160L).start();
            } else {
                this.browser.refreshFab();
            }
            return;
        }
        switch (this.action) {
            case 0:
                View view = this.activity.fab;
                if (view != null) {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160L).start();
                    return;
                } else {
                    c1.e_2.h("fab");
                    throw null;
                }
            case 1:
                WebActivity activity = this.activity;
                // Hints wait while the activity is closing, while a popup is open, or while the
                // last snackbar was under 8000 ms ago. With an uptime of 20000 and a
                // lastSnackbarTime of 15000, the gap is 5000, so nothing shows.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.popup == null
                        && SystemClock.uptimeMillis() - activity.lastSnackbarTime >= 8000L) {
                    LicenseManager licenseManager = LicenseManager.INSTANCE;
                    SharedPreferences prefs = activity.getSharedPreferences("vh_pro", 0);
                    // The trial notice needs a started trial, no earlier notice and no access.
                    // trial_told is set before the snackbar, so the notice appears only once.
                    if (prefs.contains("trial_start") && !prefs.getBoolean("trial_told", false)
                            && !licenseManager.hasAccess(activity)) {
                        prefs.edit().putBoolean("trial_told", true).apply();
                        CharSequence text = activity.getText(2131886256);
                        c1.e_2.d("getText(...)", text);
                        Snackbar snackbar = activity.showSnackbar(8000, text);
                        snackbar.setAction(2131886252, new BrowserClickListener(activity, 3));
                        snackbar.show();
                    } else if (!LicenseManager.isPurchased(activity) && !AppUtilsKt.isHintShown(activity, "saved")) {
                        DownloadManager downloadManager = DownloadManager.INSTANCE;
                        if (DownloadManager.getSavedItems(activity).size() >= 5 && AppUtilsKt.addHint(activity, "saved")) {
                            CharSequence text = activity.getText(2131886255);
                            Intrinsics.checkNotNullExpressionValue("getText(...)", text);
                            Snackbar snackbar = activity.showSnackbar(8000, text);
                            snackbar.setAction(2131886257, new BrowserClickListener(activity, 4));
                            snackbar.show();
                        }
                    }
                }
                // The beta hint is judged on its own after the first block and repeats the same
                // gating checks. It needs at least 2 saved items, no earlier beta hint and a true
                // result from addHint.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.popup == null
                        && SystemClock.uptimeMillis() - activity.lastSnackbarTime >= 8000L
                        && !AppUtilsKt.isHintShown(activity, "beta")) {
                    DownloadManager downloadManager = DownloadManager.INSTANCE;
                    if (DownloadManager.getSavedItems(activity).size() >= 2 && AppUtilsKt.addHint(activity, "beta")) {
                        CharSequence text = activity.getText(2131886249);
                        Intrinsics.checkNotNullExpressionValue("getText(...)", text);
                        Snackbar snackbar = activity.showSnackbar(8000, text);
                        snackbar.setAction(2131886250, new BrowserClickListener(activity, 2));
                        snackbar.show();
                    }
                }
                return;
            case 2:
                WebActivity activity2 = this.activity;
                activity2.showUpdatePrompt();
                DownloadManager downloadManager2 = DownloadManager.INSTANCE;
                // finishedCount is reset to 0 before the snackbar so the same downloads are not
                // announced twice. It stays untouched while the activity is closing.
                int count = DownloadManager.finishedCount;
                if (count > 0 && !activity2.isFinishing() && !activity2.isDestroyed()) {
                    DownloadManager.finishedCount = 0;
                    // A count of exactly one picks one string resource and larger counts pick
                    // another. Both are formatted with the count, for example 3.
                    String string = activity2.getString(count == 1 ? 2131886259 : 2131886260, Integer.valueOf(count));
                    c1.e_2.d("getString(...)", string);
                    Snackbar snackbar2 = activity2.showSnackbar(8000, string);
                    snackbar2.setAction(2131886537, new BrowserClickListener(activity2, 0));
                    snackbar2.show();
                }
                return;
            case 3:
                this.activity.updateFabState();
                return;
            case 4:
                this.activity.showUpdatePrompt();
                return;
            default:
                this.activity.updateFabState();
                return;
        }
    }
}
