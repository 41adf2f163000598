/*
 * Test helpers that stand in for the network and the WebView in browser tests. serve() starts a
 * local server for a map of paths, and scriptsOf() fetches a page and lists its script URLs.
 * request() and requestWith() build the WebResourceRequest a WebViewClient receives, with the
 * flags and headers chosen by the test. tapMenuItem() finds the list in the latest popup window
 * and clicks the row of one menu item, as a user tap would.
 */
package com.quameren.android.support;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** Plays the WebView's part for browser tests: serves pages on 127.0.0.1, makes its requests, taps popup menu rows. */
public final class WebPages {
	private WebPages() {
	}

	/** Serves each path's body (text/html for "/", else by extension) on 127.0.0.1; returns the base URL. */
	public static String serve(Map<String, String> pages) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context on "/" catches every path, and the lookup uses the exact path without its
		// query; only ".js" gets text/javascript, and every other path is served as text/html.
		server.createContext("/", ex -> {
			String body = pages.get(ex.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".js") ? "text/javascript" : "text/html");
			// A path not in the map gives a 404 with no body. -1 tells HttpServer that no body
			// follows, so a mapped empty body also gives a 200 without one.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The base has no trailing slash, so callers append a path that starts with "/".
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The script sources of the page, fetched from its server and made absolute, in page order. */
	public static List<String> scriptsOf(String pageUrl) throws Exception {
		String html;
		try (InputStream in = new URL(pageUrl).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile("<script src=\"([^\"]+)\"").matcher(html);
		while (m.find()) found.add(new URL(new URL(pageUrl), m.group(1)).toString());
		return found;
	}

	/** A request as the WebView hands it to its client; a sub-resource carries the page as Referer. */
	public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String referer, String dest) {
		Map<String, String> headers = new HashMap<>();
		// Referer and Sec-Fetch-Dest are added only when given, so a null leaves the header out
		// entirely.
		if (referer != null) headers.put("Referer", referer);
		if (dest != null) headers.put("Sec-Fetch-Dest", dest);
		return requestWith(url, mainFrame, gesture, "GET", headers);
	}

	/**
	 * This is for requests with another method or with any headers; getRequestHeaders returns the
	 * caller's map itself.
	 */
	public static WebResourceRequest requestWith(String url, boolean mainFrame, boolean gesture, String method, Map<String, String> headers) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return gesture; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return headers; }
		};
	}

	/** Taps the row of the shown popup menu whose item has the given id. */
	public static void tapMenuItem(int itemId) {
		// Robolectric keeps the popup window shown most recently, so the menu must have been
		// opened just before this call.
		PopupWindow window = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AdapterView<?> list = findList(window.getContentView());
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are MenuItems; the matched row gets a newly made view for its
			// click.
			if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no menu item " + itemId);
	}

	/**
	 * The search goes depth first from v and returns the first AdapterView, or null when there is
	 * none.
	 */
	static AdapterView<?> findList(View v) {
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
