package app.core;

import android.net.Uri;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.quameren.android.R;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;


import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

public final class WebResultCallback implements ActivityResultCallback<Boolean>, WebViewCompat.WebMessageListener {
    public final int action;
    public final WebActivity activity;

    public WebResultCallback(WebActivity webActivity, int i) {
        this.action = i;
        this.activity = webActivity;
    }

    /** BrowserActivity's handler: its permission result and its "vhBridge" reports (kind 1). */
    public BrowserActivity browser;

    public WebResultCallback(BrowserActivity browser) {
        this((WebActivity) null, 1);
        this.browser = browser;
    }

    /**
     * Handles the permission result. The pending action runs and is cleared whether or not
     * permission was granted.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Boolean obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        if (this.browser != null) {
            if (this.browser.getPendingPermissionAction() != null) {
                this.browser.getPendingPermissionAction().invoke();
            }
            this.browser.setPendingPermissionAction(null);
            return;
        }
        WebActivity webActivity = this.activity;
        Function0 function0 = webActivity.pendingPermissionAction;
        if (function0 != null) {
            function0.invoke();
        }
        webActivity.pendingPermissionAction = null;
        // Only a denial shows the snackbar with a settings action. It uses duration 0, unlike the
        // 8000 used elsewhere.
        if (!booleanValue) {
            CharSequence text = webActivity.getText(R.string.file_permission_needed);
            c1.e_2.d("getText(...)", text);
            Snackbar snackbar = webActivity.showSnackbar(0, text);
            snackbar.setAction(R.string.action_settings, new BrowserClickListener(webActivity, 5));
            snackbar.show();
        }
    }

    /**
     * Messages from the page scripts. Kind 1 ("vhBridge", hook.js) reports a media URL the page
     * uses, as JSON {"u": url, "t": content type or ""}; kind 2 ("vhAds", adblock.js) asks for the
     * cosmetic filters of a host and is answered off the UI thread by WebMessageTask.
     */
    @Override // androidx.webkit.WebViewCompat.WebMessageListener
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        BrowserActivity browser = this.browser;
        WebActivity webActivity = this.activity;
        String data = message.getData();
        if (data == null || (browser != null ? browser.isDestroyed() : webActivity.isDestroyed())) {
            return;
        }
        switch (this.action) {
            case 1:
                try {
                    JSONObject json = new JSONObject(data);
                    String url = json.optString("u");
                    // blob: and data: sources cannot be fetched again, so only http(s) is queued.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        return;
                    }
                    String type = json.optString("t");
                    MediaDetector detector = browser != null ? browser.detector : webActivity.detector;
                    detector.maybeQueue(url, type.length() != 0 ? type : null, 0L, detector.getCachedHeaders(url), false);
                    if (browser != null) {
                        if (browser.getEmbedPlayerUrl().containsMatchIn(url)) {
                            BrowserActivity.startLookup(browser, url, detector.currentUrl);
                        }
                    } else if (webActivity.getEmbedUrlRegex().containsMatchIn(url)) {
                        WebActivity.onEmbedFound(webActivity, url, detector.currentUrl);
                    }
                } catch (JSONException ignored) {
                    // not a report of hook.js
                }
                return;
            default:
                // A subframe may belong to another site, so its host is looked up afresh.
                Thread thread = new Thread(new WebMessageTask(webActivity, data, !isMainFrame, replyProxy, 0), "vh-ads");
                thread.setDaemon(true);
                thread.start();
                return;
        }
    }
}
