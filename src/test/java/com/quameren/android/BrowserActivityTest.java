/*
 * Robolectric tests of BrowserActivity, the launcher entry. They cover the address-bar rules,
 * loading a page and downloading a detected video, the toolbar buttons, fullscreen video and back
 * handling, and the once-a-day update checks. setUp clears the static download jobs and stamps
 * both daily checks as done today, so only the update test reaches a server. launch resolves the
 * launcher intent itself, so the manifest mapping is checked too. The WebView side is driven by
 * calling the shadow WebView's clients directly, in the order a real page load calls them.
 */
package com.quameren.android;

import static com.quameren.android.support.WebPages.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebMessageCompat;

import app.core.DownloadManager;
import app.core.WebResultCallback;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The launcher entry: browse, find a page's videos, download one; the buttons, fullscreen and the daily update checks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
	/**
	 * One video is given by a src attribute and one by a source child, so detection must find them
	 * by different paths.
	 */
	static final String VIDEOS = "<html><head><title>Two clips</title></head><body>"
			+ "<video src=\"/a.mp4\"></video><video><source src=\"/b.mp4\" type=\"video/mp4\"></video></body></html>";
	static final String NONE = "<html><head><title>Nothing</title></head><body><p>text only</p></body></html>";

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		DownloadManager.jobs.clear();
		// the daily checks ran today, so a test that isn't about them reaches no server
		long now = System.currentTimeMillis();
		// A "checked" stamp of now makes both daily checks see today's run and skip.
		app.getSharedPreferences("vh_ytdlp", 0).edit().putLong("checked", now).commit();
		app.getSharedPreferences("vh_app_update", 0).edit().putLong("checked", now).commit();
	}

	/** Android's start: the launcher intent resolves to .BrowserActivity. */
	BrowserActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		// Asserts that the first launcher activity is BrowserActivity before building it from that
		// same intent.
		assertEquals(BrowserActivity.class.getName(), found.get(0).activityInfo.name);
		intent.setClassName(app, found.get(0).activityInfo.name);
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	static void go(BrowserActivity a, String typed) {
		a.addressBar.setText(typed);
		// Presses Go as the keyboard would, which is the path that reads the typed text.
		a.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
	}

	static String lastUrl(BrowserActivity a) {
		// The shadow records the last loadUrl argument, so tests see the address the activity
		// derived from the input.
		return shadowOf(a.webView).getLastLoadedUrl();
	}

	@Test
	public void launcherBrowsesFindsTheVideosAndDownloadsOne() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.text("/videos.html", "text/html", VIDEOS).text("/none.html", "text/html", NONE)
					.file("/a.mp4", "video/mp4", MediaServer.bytes(600_000), true).file("/b.mp4", "video/mp4", MediaServer.bytes(700_000), true);
			BrowserActivity a = launch();
			assertEquals(View.VISIBLE, a.startView.getVisibility());
			String page = s.url("/videos.html");
			go(a, page);
			assertEquals(page, lastUrl(a));
			assertEquals(View.GONE, a.startView.getVisibility());

			// the WebView's part: the page loads, <video src> is requested, hook.js reports the <source>
			WebViewClient client = shadowOf(a.webView).getWebViewClient();
			// The page request, onPageStarted, the video request, the posted hook message and
			// onPageFinished are called in the order a real load produces them.
			client.shouldInterceptRequest(a.webView, request(page, true, false, null, "document"));
			client.onPageStarted(a.webView, page, null);
			// While loading, the reload button is labelled stop and the progress bar shows; after
			// onPageFinished it reads reload again.
			assertEquals(a.getString(R.string.stop), a.reloadButton.getContentDescription());
			assertEquals(View.VISIBLE, a.progressBar.getVisibility());
			client.shouldInterceptRequest(a.webView, request(s.url("/a.mp4"), false, false, page, "video"));
			new WebResultCallback(a).onPostMessage(a.webView, new WebMessageCompat("{\"u\":\"" + s.url("/b.mp4") + "\",\"t\":\"video/mp4\"}"), Uri.parse(page), true, null);
			client.onPageFinished(a.webView, page);
			assertEquals(a.getString(R.string.reload), a.reloadButton.getContentDescription());
			// Once loaded, the address bar shows only the host.
			assertEquals("127.0.0.1", a.addressBar.getText().toString());

			// a device has been up for more than the sheet's 800 ms tap cooldown
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Both videos count once found: one seen as a request and one reported by message,
			// giving "2".
			Web.until(10000, () -> a.fab.getVisibility() == View.VISIBLE && "2".equals(a.fab.getText().toString()));
			assertEquals("2 videos found, open the list", a.fab.getContentDescription().toString());
			a.fab.performClick();
			app.core.VideoSheetDialog sheet = a.getDetectorDialog();
			assertNotNull(sheet);
			View root = sheet.getWindow().getDecorView();
			// The dialog window is measured and laid out at 1080x2280 because RecyclerView creates
			// its row views only during layout.
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 2280);
			RecyclerView list = sheet.findViewById(R.id.sheet_list);
			assertEquals(2, list.getChildCount());
			// Tapping the first row queues one job and starts DownloadService.
			list.getChildAt(0).performClick();
			assertEquals(1, DownloadManager.jobs.size());
			assertTrue(DownloadManager.jobs.get(0).url.endsWith(".mp4"));
			assertEquals("com.quameren.android.DownloadService", shadowOf(app).getNextStartedService().getComponent().getClassName());
			sheet.dismiss();
			// Running the main looper lets the dismissal complete, after which getDetectorDialog
			// answers null.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(a.getDetectorDialog());
			// Renders the activity to a PNG at this path.
			render(a, "/tmp/browser.png");

			// the page without videos: nothing found, the bare button after the load settles
			String none = s.url("/none.html");
			go(a, none);
			client.shouldInterceptRequest(a.webView, request(none, true, false, null, "document"));
			client.onPageStarted(a.webView, none, null);
			client.onPageFinished(a.webView, none);
			// Two seconds of looper time let the delayed updates settle. The button then returns
			// to its plain description, and the store stays empty.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(a.getString(R.string.fab_cd), a.fab.getContentDescription().toString());
			assertEquals(0, a.detector.queueStore.items().size());
		}
	}

	@Test
	public void addressRulesReloadStopAndPaste() {
		BrowserActivity a = launch();
		go(a, "example.org");
		assertEquals("https://example.org", lastUrl(a));
		go(a, "http://127.0.0.1:9/x");
		assertEquals("http://127.0.0.1:9/x", lastUrl(a));
		go(a, "funny cats");
		// Text containing a space becomes a search, with the space encoded as %20.
		assertEquals("https://duckduckgo.com/?q=funny%20cats", lastUrl(a));
		go(a, "localhost");
		// A single word with no dot is also searched rather than loaded.
		assertEquals("https://duckduckgo.com/?q=localhost", lastUrl(a));
		go(a, "   ");
		// Blank input loads nothing, so the last URL is unchanged.
		assertEquals("https://duckduckgo.com/?q=localhost", lastUrl(a));

		// the address bar and the lock follow the page
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		client.onPageStarted(a.webView, "https://www.quillbox.example/v/1", null);
		assertEquals("quillbox.example", a.addressBar.getText().toString());
		assertEquals(R.drawable.ic_lock, shadowOf(a.secureIcon.getDrawable()).getCreatedFromResId());
		// This click comes between onPageStarted and onPageFinished, while the button acts as
		// stop. Only the later click reloads, which is why one reload invocation is counted.
		a.reloadButton.performClick();
		client.onPageFinished(a.webView, "http://quillbox.example/v/1");
		// Finishing on an http URL switches the icon to the open lock.
		assertEquals(R.drawable.ic_lock_open, shadowOf(a.secureIcon.getDrawable()).getCreatedFromResId());
		a.reloadButton.performClick();
		assertEquals(1, shadowOf(a.webView).getReloadInvocations());

		// a link shared from another app, and one on the clipboard from the start page
		a.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "see https://reelport.example/v/2."));
		// The link is picked out of the shared text without its trailing period.
		assertEquals("https://reelport.example/v/2", lastUrl(a));
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "watch https://reelport.example/v/3"));
		a.findViewById(R.id.searchbar).performClick();
		// Tapping the start page's search bar loads the URL found in the clipboard text.
		assertEquals("https://reelport.example/v/3", lastUrl(a));
	}

	@Test
	public void downloadsButtonFullscreenAndBack() {
		BrowserActivity a = launch();
		a.findViewById(R.id.overflow).performClick();
		// The overflow button opens DownloadsActivity.
		assertEquals(DownloadsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
		View video = new FrameLayout(a);
		boolean[] hidden = {false};
		// The callback flips hidden[0], so the test can see that leaving fullscreen calls it.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(View.VISIBLE, a.fullscreenContainer.getVisibility());
		assertEquals(video, a.fullscreenContainer.getChildAt(0));
		// The first back press leaves fullscreen and calls the callback; the second one finishes
		// the activity.
		a.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(View.GONE, a.fullscreenContainer.getVisibility());
		assertNull(a.getCustomView());
		a.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void dailyUpdateChecksStartAndAnAppUpdateIsAnnounced() throws Exception {
		// Clearing both stamps makes both daily checks due on launch.
		app.getSharedPreferences("vh_ytdlp", 0).edit().clear().commit();
		app.getSharedPreferences("vh_app_update", 0).edit().clear().commit();
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpsServer stub = startStub();
		try {
			stub.createContext("/android/latest.json", ex -> {
				asked.add("app");
				// The update answer carries code, name, url, sha and bytes fields; name is the
				// version shown in the announcement.
				byte[] json = ("{\"code\":16,\"name\":\"1.7.0\",\"url\":\"https://reelport.example/android/app.apk\",\"sha\":\""
						+ "0".repeat(64) + "\",\"bytes\":1}").getBytes(StandardCharsets.UTF_8);
				MediaServer.send(ex, 200, "application/json", json, 0, json.length, false);
			});
			stub.createContext("/repos/yt-dlp/yt-dlp/releases/latest", ex -> {
				asked.add("yt-dlp");
				// The yt-dlp check gets a 404; the test only requires that it was asked.
				MediaServer.send(ex, 404, "application/json", new byte[0], 0, 0, false);
			});
			BrowserActivity a = launch();
			// Waits for both requests and for the snackbar action to appear, since the checks
			// answer asynchronously.
			Web.until(10000, () -> asked.contains("app") && asked.contains("yt-dlp")
					&& a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
			TextView text = a.findViewById(com.google.android.material.R.id.snackbar_text);
			assertEquals("Update available:\u00A01.7.0", text.getText().toString());
			a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
			// The action starts an activity with the update's url as its data.
			assertEquals("https://reelport.example/android/app.apk", shadowOf(a).getNextStartedActivity().getDataString());
			long checked = app.getSharedPreferences("vh_app_update", 0).getLong("checked", 0);
			assertTrue(checked > 0);

			// the same day: no second app check (its stamp stays), no second announcement
			Thread.sleep(5);
			BrowserActivity again = launch();
			// Gives a repeated check time to run and post before the assertions look for its
			// effects.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(checked, app.getSharedPreferences("vh_app_update", 0).getLong("checked", 0));
			assertNull(again.findViewById(com.google.android.material.R.id.snackbar_action));
		} finally {
			stub.stop(0);
		}
	}

	/** The stand-in servers' one port (443) may be held for a moment by another test run on this machine. */
	static HttpsServer startStub() throws Exception {
		// Retries every 500 ms; at i == 120, after 121 tries and about 60 s of waiting, the
		// BindException is rethrown.
		for (int i = 0; ; i++) {
			try {
				return stubs.StubHttps.start();
			} catch (java.net.BindException e) {
				if (i == 120) throw e;
				Thread.sleep(500);
			}
		}
	}

	static void render(BrowserActivity a, String file) throws Exception {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2280);
		// Drawing into a real bitmap depends on the NATIVE graphics mode set on this class.
		Bitmap bm = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
