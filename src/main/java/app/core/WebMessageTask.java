/*
 * Answers a web page's message with cosmetic filters, in two steps chosen by variant. Variant 0
 * may block while FilterEngine's primary rules are still loading. It then posts a copy of itself
 * with variant 1 to the activity's UI thread. Variant 1 skips a destroyed activity, asks the
 * activity for filters for the message and flag, and posts any non-null reply through the
 * JavaScriptReplyProxy.
 */
package app.core;

import com.quameren.android.WebActivity;

import java.util.concurrent.TimeUnit;

import app.vault.FilterEngine;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

public final class WebMessageTask implements Runnable {
    public final int variant;
    public final WebActivity activity;
    public final String message;
    public final boolean flag;
    public final JavaScriptReplyProxy replyPeer;

    public WebMessageTask(WebActivity activity, String message, boolean flag, JavaScriptReplyProxy replyPeer, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.message = message;
        this.flag = flag;
        this.replyPeer = replyPeer;
    }

    @Override
    public final void run() {
        try {
            switch (this.variant) {
                case 0:
                    {
                        FilterEngine engine = FilterEngine.INSTANCE;
                        // Waits up to four seconds for the rules before replying
                        if (FilterEngine.primaryRules == null) {
                            // The wait's result is not checked, so after a timeout the reply still
                            // goes ahead with whatever rules are present.
                            FilterEngine.primaryLoaded.await(4000L, TimeUnit.MILLISECONDS);
                        }
                        WebActivity activity;
                        (activity = this.activity).runOnUiThread(new WebMessageTask(activity, message, flag, this.replyPeer, 1));
                        return;
                    }
                default:
                    {
                        WebActivity activity = this.activity;
                        // The UI step can run after the activity has closed, so a destroyed
                        // activity gets no reply.
                        if (!activity.isDestroyed()) {
                            String reply = activity.getCosmeticFilters(message, flag);
                            if (reply != null) {
                                JavaScriptReplyProxy replyPeer = this.replyPeer;
                                // postMessage needs WEB_MESSAGE_LISTENER support, so an
                                // unsupported WebView throws here instead of doing nothing.
                                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                                }
                                replyPeer.postMessage(reply);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // Any failure, including the unsupported-feature exception, reaches runOnUiThread's
            // caller or the UI thread unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
