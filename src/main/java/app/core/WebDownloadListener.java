/*
 * Turns a download that the WebView hands over into a queued media download. It derives a title,
 * an extension and an audio or video kind from the URL, the content disposition and the MIME type,
 * and it skips other typed content. The request then goes, with cached headers from the
 * MediaDetector, to either BrowserActivity.enqueueDownload or WebActivity.startDownload.
 */
package app.core;

import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.vault.MediaKind;
import app.vault.MediaPatterns;
import kotlin.text.StringsKt;
import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

public final class WebDownloadListener implements DownloadListener {
    public final WebActivity activity;

    public WebDownloadListener(WebActivity webActivity) {
        this.activity = webActivity;
    }

    /** BrowserActivity's listener: the same checks, then its enqueueDownload. */
    public BrowserActivity browser;

    public WebDownloadListener(BrowserActivity browser) {
        this((WebActivity) null);
        this.browser = browser;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        WebActivity webActivity = this.activity;
        // Only the WebActivity path refreshes siteLevel from the current host before the download
        // starts.
        if (webActivity != null) webActivity.siteLevel = webActivity.getSiteLevel(webActivity.currentHost);
        c1.e_2.b(str);
        String guessExtension = MediaPatterns.guessExtension(str, str4);
        String guessFileName = URLUtil.guessFileName(str, str3, str4);
        c1.e_2.d("guessFileName(...)", guessFileName);
        // The title is the guessed file name up to its last dot, or the whole name when it has
        // none: clip.final.mp4 gives clip.final.
        String title = StringsKt.substringBeforeLast(guessFileName, '.', guessFileName);
        MediaKind mediaKind = MediaKind.VIDEO;
        // Any audio/ type makes the kind AUDIO; everything else, a null type included, stays
        // VIDEO.
        if (str4 != null && StringsKt.startsWith(str4, "audio/", false)) {
            mediaKind = MediaKind.AUDIO;
        }
        // Skip downloads whose declared type is neither media nor a generic binary stream
        if (MediaPatterns.mediaKindOf(str4) == MediaKind.OTHER && str4 != null && str4.length() != 0 && !StringsKt.startsWith(str4, "application/octet", false)) {
            return;
        }
        // The detector must exist; a missing one ends in the throw below.
        MediaDetector prefetchManager = webActivity != null ? webActivity.detector : this.browser.detector;
        if (prefetchManager != null) {
            if (this.browser != null) {
                this.browser.enqueueDownload(str, mediaKind, title, guessExtension, prefetchManager.getCachedHeaders(str), str);
                return;
            }
            webActivity.startDownload(str, mediaKind, title, guessExtension, prefetchManager.getCachedHeaders(str), str, true, "");
        } else {
            c1.e_2.h("detector");
            throw null;
        }
    }
}
