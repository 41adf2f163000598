/*
 * Helpers for WebActivity tests that need the WebView's side: browse() opens a page and replays
 * the callbacks a WebView would make for it and its resources. request() builds the requests those
 * callbacks get. until() waits on worker threads while moving the looper's clock on.
 * forgetFileProviderPaths() clears FileProvider's cached folders between tests.
 */
package com.quameren.android.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.quameren.android.WebActivity;
import org.robolectric.Robolectric;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the WebView hands the app (requests) and waiting for the app's worker threads. */
public final class Web {
	private Web() {
	}

	/** Opens the page in WebActivity (an Intent, as Android would) and feeds the WebView's callbacks for its sub-resources. */
	public static WebActivity browse(String page, String... resources) {
		// The callbacks follow a device's order: the main-frame request, page started, each
		// resource with the page as Referer, the title, and page finished.
		WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		client.shouldInterceptRequest(a.webView, request(page, true, null));
		client.onPageStarted(a.webView, page, null);
		for (String r : resources) client.shouldInterceptRequest(a.webView, request(r, false, page));
		shadowOf(a.webView).getWebChromeClient().onReceivedTitle(a.webView, "Harbour clip");
		client.onPageFinished(a.webView, page);
		return a;
	}

	/** A GET the WebView would pass to shouldInterceptRequest. */
	public static WebResourceRequest request(String url, boolean mainFrame, String referer) {
		Map<String, String> headers = new HashMap<>();
		if (referer != null) headers.put("Referer", referer);
		// Unlike WebPages.request, this request never carries a gesture, and its method is always
		// GET.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return headers; }
		};
	}

	/** Runs the main looper until the condition holds (fails after the timeout). */
	public static void until(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			// Besides the real sleep, this moves Robolectric's paused clock on by 20 ms, so
			// main-looper messages posted with a delay come due.
			SystemClock.sleep(20);
		}
	}

	/**
	 * FileProvider keeps each authority's folders in a static map, made for the first test's app; each test's app has other
	 * folders here (on a device they stay), so a test that shares a file forgets that map first.
	 */
	public static void forgetFileProviderPaths() throws ReflectiveOperationException {
		// sCache is a private static field of androidx FileProvider, so it is reached by
		// reflection; getDeclaredField throws if the field is missing.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}
}
