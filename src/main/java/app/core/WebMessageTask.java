package app.core;

import com.quameren.android.WebActivity;

import java.util.concurrent.TimeUnit;

import app.vault.FilterEngine;
import app.webbridge.WebFeatures;
import app.webbridge.WebReplyPeer;

/**
 * Variant 0 runs in the background and waits for the filter rules; it then posts variant 1 to the
 * UI thread, which builds and sends the reply.
 */
public final class WebMessageTask implements Runnable {
    public final int variant;
    public final WebActivity activity;
    public final String message;
    public final boolean flag;
    public final WebReplyPeer replyPeer;

    public WebMessageTask(WebActivity activity, String message, boolean flag, WebReplyPeer replyPeer, int variant) {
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
                        int mode = WebActivity.MODE;
                        FilterEngine engine = FilterEngine.INSTANCE;
                        // Waits up to four seconds for the rules before replying
                        if (FilterEngine.rules == null) {
                            // The return value of the wait is ignored, so after four seconds the
                            // reply is built even if the rules are still missing.
                            FilterEngine.ready.await(4000L, TimeUnit.MILLISECONDS);
                        }
                        WebActivity activity;
                        (activity = this.activity).runOnUiThread(new WebMessageTask(activity, message, flag, this.replyPeer, 1));
                        return;
                    }
                default:
                    {
                        int mode = WebActivity.MODE;
                        WebActivity activity = this.activity;
                        // No reply is sent once the activity is destroyed, or when buildReply
                        // returns null.
                        if (!activity.isDestroyed()) {
                            String reply = activity.buildReply(message, flag);
                            if (reply != null) {
                                WebReplyPeer replyPeer = this.replyPeer;
                                // Posting is only tried when the WebView reports the feature as
                                // supported; otherwise this throws.
                                if (!WebFeatures.messageListener.isSupported()) {
                                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                                }
                                replyPeer.delegate.postMessage(reply);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the wait pass through unwrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
