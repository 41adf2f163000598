/*
 * Runs one callback step for a browser screen when invoked, chosen by action. With browser set, 0
 * refreshes the detector dialog and the other values post a WebActivityTask to the UI thread.
 * Otherwise a WebActivity is served, where the actions refresh the popup, post fab or update
 * tasks, clear private data, or pause page media.
 */
package app.core;

import android.webkit.WebView;

import app.refs.Intrinsics;

import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WebActivityInvoker implements Function0<Unit> {
    public final int action;
    public final WebActivity activity;

    public WebActivityInvoker(WebActivity webActivity, int i) {
        this.action = i;
        this.activity = webActivity;
    }

    /** BrowserActivity's callbacks: 0 a job change, 1 a detector change, 2 an update found. */
    public BrowserActivity browser;

    public WebActivityInvoker(BrowserActivity browser, int i) {
        this((WebActivity) null, i);
        this.browser = browser;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        BrowserActivity browser = this.browser;
        if (browser != null) {
            if (this.action == 0) {
                if (browser.getDetectorDialog() != null) browser.getDetectorDialog().onState();
            } else {
                // Action 1 maps to task 1, which refreshes the fab; every other action maps to
                // task 0, which runs checkAppUpdate.
                browser.runOnUiThread(new WebActivityTask(browser, this.action == 1 ? 1 : 0));
            }
            return Unit.INSTANCE;
        }
        WebActivity webActivity = this.activity;
        switch (this.action) {
            case 0:
                VideoSheetDialog videoSheetDialog = webActivity.popup;
                if (videoSheetDialog != null) {
                    videoSheetDialog.refresh();
                }
                return Unit.INSTANCE;
            case 1:
                // Task 5 falls to the default branch of WebActivityTask, which updates the fab
                // state.
                webActivity.runOnUiThread(new WebActivityTask(webActivity, 5));
                return Unit.INSTANCE;
            case 2:
                // Task 4 shows the update prompt.
                webActivity.runOnUiThread(new WebActivityTask(webActivity, 4));
                return Unit.INSTANCE;
            case 3:
                c1.e_2.e("ctx", webActivity);
                // Private data is cleared only when leave_no_trace is on and the licence grants
                // access; if either fails, the data stays.
                if (webActivity.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(webActivity)) {
                    webActivity.clearPrivateData();
                }
                return Unit.INSTANCE;
            default:
                WebView webView = webActivity.webView;
                if (webView == null) {
                    c1.e_2.h("web");
                    throw null;
                }
                // The pause script is queued before the WebView itself is paused, so that page
                // audio and video elements are asked to stop too.
                webView.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.pause()})", null);
                WebView webView2 = webActivity.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                webView2.onPause();
                return Unit.INSTANCE;
        }
    }
}
