/*
 * WebViewClient that takes over a WebView's first real navigation instead of letting it load. A
 * shared one-shot flag marks that navigation as handled. A same-site URL is then loaded into the
 * activity's main WebView with a Referer. Any other URL is either counted as blocked by
 * FilterEngine or reported to the user as unsupported.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quameren.android.R;
import com.quameren.android.WebActivity;

import app.refs.Intrinsics;
import app.vault.FilterEngine;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class WebNavigationClient extends WebViewClient {

    public final Ref.BooleanRef loadState;

    public final WebView view;

    public final WebActivity activity;

    public WebNavigationClient(Ref.BooleanRef booleanRef, WebView webView, WebActivity webActivity) {
        this.loadState = booleanRef;
        this.view = webView;
        this.activity = webActivity;
    }

    // Handles only the first real navigation of this view.
    public final void handleUrl(String url) {
        // Empty and about: URLs, such as about:blank, pass through without using up the flag.
        if (this.loadState.element || url.length() == 0 || StringsKt.startsWith(url, "about:", false)) {
            return;
        }
        // The flag is set before the host is checked, so a URL without a host still ends handling
        // and stops the load.
        this.loadState.element = true;
        this.view.stopLoading();
        WebActivity webActivity = this.activity;
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return;
        }
        // Same site: open it in the main view, passing the current page as referer.
        if (WebActivity.registrableDomain(host).equals(WebActivity.registrableDomain(webActivity.currentHost))) {
            WebView webView = webActivity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            String currentUrl = webView.getUrl();
            // The Referer header is sent only when the main view has a current URL.
            webView.loadUrl(url, currentUrl != null ? MapsKt.mapOf(new Pair("Referer", currentUrl)) : MapsKt.emptyMap());
            return;
        }
        FilterEngine filterEngine = FilterEngine.INSTANCE;
        String currentHost = webActivity.currentHost;
        if (filterEngine.shouldBlock(webActivity.siteLevel, url, currentHost)) {
            // A blocked URL is only counted; nothing is shown.
            webActivity.blockedCount.incrementAndGet();
        } else {
            webActivity.showErrorOrHint(url, R.string.unsupported_url);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView v, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter("v", v);
        Intrinsics.checkNotNullParameter("url", url);
        handleUrl(url);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter("v", v);
        Intrinsics.checkNotNullParameter("request", request);
        String string = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue("toString(...)", string);
        handleUrl(string);
        // Returning true cancels the view's own load in every case, so handleUrl alone decides
        // what happens.
        return true;
    }
}
