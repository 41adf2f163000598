/*
 * Handles a click tied to one text value for a WebActivity. Action 0 navigates to it, 1 removes it
 * from the saved pins and redraws the pinned list, and any other value loads it straight into the
 * WebView.
 */
package app.core;

import android.view.View;
import android.webkit.WebView;

import com.quameren.android.WebActivity;

import kotlin.collections.CollectionsKt;

public final class WebClickListener implements View.OnClickListener {
    public final int action;
    public final WebActivity activity;
    public final String text;

    public WebClickListener(WebActivity webActivity, String str, int i) {
        this.action = i;
        this.activity = webActivity;
        this.text = str;
    }

    @Override
    public final void onClick(View view) {
        String str = this.text;
        WebActivity webActivity = this.activity;
        switch (this.action) {
            case 0:
                webActivity.navigate(str);
                return;
            case 1:
                // minus drops only the first matching pin, and the result is copied into a new
                // ArrayList before saving.
                AppUtilsKt.savePins(webActivity, new java.util.ArrayList(CollectionsKt.minus(AppUtilsKt.getPins(webActivity), str)));
                webActivity.showPinnedLinks();
                return;
            default:
                WebView webView = webActivity.webView;
                if (webView != null) {
                    webView.loadUrl(str);
                    return;
                } else {
                    c1.e_2.h("web");
                    throw null;
                }
        }
    }
}
