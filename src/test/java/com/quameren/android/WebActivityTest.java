package com.quameren.android;

import static com.quameren.android.support.WebPages.request;
import static com.quameren.android.support.WebPages.serve;
import static com.quameren.android.support.WebPages.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * Only its serving matters here: no assertion reads its heading or its relative link to /next.
	 */
	static final String PAGE = "<html><body><h1>Clips</h1><a href=\"/next\">next</a></body></html>";

	/**
	 * setup() takes the activity through create, start and resume, so the Intent has been handled
	 * when this returns.
	 */
	static WebActivity open(Intent intent) {
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/**
	 * Robolectric's WebView loads nothing, so the page start and finish callbacks are fed by hand
	 * in device order. Idling the main looper for 2 seconds of its clock then runs any work the
	 * activity posted with a delay of up to that long.
	 */
	static WebActivity openPage(String url) {
		WebActivity web = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		client.onPageStarted(web.webView, url, null);
		client.onPageFinished(web.webView, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return web;
	}

	/**
	 * The URL last passed to the WebView's load call, or null when nothing was loaded.
	 */
	static String lastUrl(WebActivity web) {
		return shadowOf(web.webView).getLastLoadedUrl();
	}

	static String pins() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("vh_settings", 0).getString("pins", "");
	}

	@Test
	public void linkFromAnotherAppOpens() throws Exception {
		String page = serve(Map.of("/watch", PAGE)) + "/watch";
		WebActivity web = open(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
		assertEquals(page, lastUrl(web));
		assertEquals(View.VISIBLE, web.webView.getVisibility());
	}

	@Test
	public void sharedTextOpensItsFirstUrl() {
		WebActivity web = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look: https://quillbox.example/a?b=1, and https://reelport.example/"));
		assertEquals("https://quillbox.example/a?b=1", lastUrl(web));
		WebActivity plain = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no link here"));
		// With no URL in the text nothing loads and the start view is shown instead.
		assertNull(lastUrl(plain));
		assertEquals(View.VISIBLE, plain.startView.getVisibility());
	}

	@Test
	public void pinnedSiteFromMenuShowsOnStartPage() throws Exception {
		WebActivity web = openPage(serve(Map.of("/", PAGE)) + "/");
		// The add-tab button opens the overflow popup, whose item 101 pins the current site.
		web.findViewById(R.id.addTabButton).performClick();
		tapMenuItem(101);
		assertEquals("127.0.0.1", pins());
		WebActivity start = open(new Intent(Intent.ACTION_MAIN));
		ViewGroup list = start.findViewById(R.id.pinnedLinks);
		// The test expects the first pin at child index 1 of the list, not at index 0.
		View row = list.getChildAt(1);
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.pinnedName)).getText().toString());
		row.performClick();
		assertEquals("https://127.0.0.1", lastUrl(start));
		row.findViewById(R.id.pinnedUnpin).performClick();
		assertEquals("", pins());
		// Removing the last pin hides the whole list.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void unaskedCrossSiteRedirectIsBlockedWithOpenAnyway() throws Exception {
		WebActivity web = openPage(serve(Map.of("/", PAGE)) + "/");
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		// The arguments are a main-frame request with no gesture; true means the client keeps the
		// WebView from loading it. idle() then lets the posted snackbar appear.
		assertTrue(client.shouldOverrideUrlLoading(web.webView, request("https://reelport.example/win", true, false, null, null)));
		shadowOf(Looper.getMainLooper()).idle();
		View action = web.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(web.getString(R.string.snackbar_dismiss), ((TextView) action).getText().toString());
		// The snackbar's action, labelled with the snackbar_dismiss string, loads the blocked URL
		// after all.
		action.performClick();
		assertEquals("https://reelport.example/win", lastUrl(web));
	}

	@Test
	public void navigationRules() throws Exception {
		WebActivity web = openPage(serve(Map.of("/", PAGE)) + "/");
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		// a tap may leave the site; the same site always may
		assertFalse(client.shouldOverrideUrlLoading(web.webView, request("https://reelport.example/", true, true, null, null)));
		assertFalse(client.shouldOverrideUrlLoading(web.webView, request("http://127.0.0.1/next", true, false, null, null)));
		// other schemes go to another app only after a tap
		assertTrue(client.shouldOverrideUrlLoading(web.webView, request("mailto:a@quillbox.example", false, false, null, null)));
		// Without a gesture the mailto link is consumed (true) but no activity is started.
		assertNull(shadowOf(web).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web.webView, request("mailto:a@quillbox.example", false, true, null, null)));
		// With a gesture the same link starts an activity whose data is the mailto URI.
		assertEquals("mailto:a@quillbox.example", shadowOf(web).getNextStartedActivity().getDataString());
		// popups: refused without a tap; after one, a same-site page opens in the tab
		android.webkit.WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
		// Without a user gesture no window is made, so the bare message with no target is never
		// used.
		assertFalse(chrome.onCreateWindow(web.webView, false, false, Message.obtain()));
		// The message needs a Handler target and a WebViewTransport, because a created window is
		// returned by setting its WebView on the transport and sending the message.
		Message msg = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 0, web.webView.new WebViewTransport());
		assertTrue(chrome.onCreateWindow(web.webView, false, true, msg));
		WebView popup = ((WebView.WebViewTransport) msg.obj).getWebView();
		// The navigation goes to the popup's own client, but the test expects the URL to load in
		// the original tab.
		shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("http://127.0.0.1/next", true, true, null, null));
		assertEquals("http://127.0.0.1/next", lastUrl(web));
	}

	@Test
	public void addressFieldPasteReloadAndStop() throws Exception {
		WebActivity web = open(new Intent(Intent.ACTION_MAIN));
		web.addressField.setText("quillbox.example");
		web.addressField.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://quillbox.example", lastUrl(web));
		web.addressField.setText("funny cats");
		web.addressField.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Text with a space is not taken as an address: it becomes a DuckDuckGo search with the
		// space encoded as %20.
		assertEquals("https://duckduckgo.com/?q=funny%20cats", lastUrl(web));
		((ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "watch https://reelport.example/v/1."));
		web.findViewById(R.id.homeButton).performClick();
		assertEquals("https://reelport.example/v/1", lastUrl(web));
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		client.onPageStarted(web.webView, "https://reelport.example/v/1", null);
		// While a page loads, the button shows as Stop, so this first click stops the load. Only
		// the click after onPageFinished counts as a reload, which gives exactly one.
		assertEquals(web.getString(R.string.stop), web.reloadButton.getContentDescription());
		web.reloadButton.performClick();
		client.onPageFinished(web.webView, "https://reelport.example/v/1");
		web.reloadButton.performClick();
		assertEquals(1, shadowOf(web.webView).getReloadInvocations());
	}

	@Test
	public void overflowMenuItems() throws Exception {
		WebActivity web = openPage(serve(Map.of("/", PAGE)) + "/");
		int[] items = {R.id.popup_new_tab, R.id.popup_downloads, R.id.popup_settings, R.id.popup_history, R.id.popup_bookmarks};
		// This runs parallel to items: item i must start screens[i], and history and bookmarks
		// both lead to ProActivity.
		Class<?>[] screens = {WebActivity.class, DownloadsActivity.class, SettingsActivity.class, ProActivity.class, ProActivity.class};
		for (int i = 0; i < items.length; i++) {
			// The menu is opened again each round, because tapMenuItem works on the latest popup
			// window.
			web.findViewById(R.id.addTabButton).performClick();
			tapMenuItem(items[i]);
			// getNextStartedActivity removes the Intent it returns, so each round sees only the
			// activity its own tap started.
			assertEquals(screens[i].getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		}
		web.findViewById(R.id.addTabButton).performClick();
		tapMenuItem(R.id.popup_close_tab);
		assertTrue(web.isFinishing());
	}

	@Test
	public void leaveNoTraceWipesOnlyWithAccess() {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the setting is in place before the activity reads it
		// in onCreate.
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("leave_no_trace", true).commit();
		WebActivity locked = open(new Intent(Intent.ACTION_MAIN));
		// With the setting on but no trial or pro access, the WebView cache is not cleared.
		assertFalse(shadowOf(locked.webView).wasClearCacheCalled());
		// A trial that starts now is what the test relies on to grant access.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		// The WebView's session storage folder is made by hand so that its deletion can be
		// checked.
		File session = new File(app.getDataDir(), "app_webview/Default/Session Storage");
		assertTrue(session.mkdirs());
		ActivityController<WebActivity> tab = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertTrue(shadowOf(tab.get().webView).wasClearCacheCalled());
		assertTrue(shadowOf(tab.get().webView).wasClearFormDataCalled());
		// The folder is deleted within 5 seconds of main-looper time, not during onCreate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(session.exists());
		tab.get().finish();
		// The history is cleared only when the activity is finished and taken through destroy.
		tab.pause().stop().destroy();
		assertTrue(shadowOf(tab.get().webView).wasClearHistoryCalled());
	}
}
