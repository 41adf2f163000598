/*
 * Checks which snackbar hint WebActivity shows and in what order. Each test builds the activity
 * under Robolectric, idles the main looper and reads the snackbar's text out of the window. The
 * hints depend on the static DownloadManager.jobs and finishedCount, on saved history and on
 * preferences, so setUp resets the statics. Tests call later() between hints so that the next one
 * is not held back by the gap since the last snackbar.
 */
package com.quameren.android;

import static com.quameren.android.support.WebPages.request;
import static com.quameren.android.support.WebPages.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DownloadManager;
import app.core.DownloadState;
import app.core.DownloadTask;
import app.core.HistoryItem;
import app.vault.MediaKind;
import com.quameren.android.support.Web;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The hints WebActivity shows: trial ended, upsell, beta, downloads finished, vault tip, queue hint, ad blocker. */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Notification permission is granted up front, so that no test depends on it being asked
		// for.
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		DownloadManager.jobs.clear();
		// A finished count left from another test would add a finished-downloads hint.
		DownloadManager.finishedCount = 0;
		// past the 8 s gap since the last snackbar (uptime starts near 0 here)
		later();
	}

	/** Lets the shown snackbar time out and the 8 s gap pass. */
	static void later() {
		// Runs everything due within 9 seconds of fake time, one second past the 8 s gap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
	}

	/**
	 * Null means no snackbar text is in the window, which tests use to show that no hint appeared.
	 */
	static String snackbar(WebActivity a) {
		TextView t = find(a.getWindow().getDecorView());
		return t == null ? null : t.getText().toString();
	}

	static TextView find(View v) {
		// Matches the Material library's snackbar_text id. The first match in depth-first order
		// wins.
		if (v.getId() == com.google.android.material.R.id.snackbar_text) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}

	void saved(int n) {
		// Each item gets its own name and URI, so n separate saved files count toward the hints.
		for (int i = 0; i < n; i++) DownloadManager.addToHistory(app, new HistoryItem("clip" + i, "content://media/" + i, 1, 0, "quillbox.example"));
	}

	@Test
	public void trialEndedThenUpsellThenBetaEachOnce() {
		// Back-dates trial_start by 259200000 ms, for which the test expects the trial-ended hint
		// first.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis() - 259200000L).commit();
		saved(5);
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		WebActivity a = c.get();
		// The final null means that after these three hints nothing more is shown.
		String[] shown = {app.getString(R.string.hint_trial_ended), app.getString(R.string.hint_saved), app.getString(R.string.hint_beta), null};
		for (int i = 0; i < shown.length; i++) {
			// Each later hint is looked for on resume, so pause and resume stand in for coming
			// back to the screen.
			if (i > 0) c.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown[i], snackbar(a));
			later();
		}
	}

	@Test
	public void finishedCountWithResume() {
		DownloadTask paused = new DownloadTask(DownloadManager.nextId.getAndIncrement(), "http://127.0.0.1:9/a.mp4", MediaKind.VIDEO,
				"https://quillbox.example/a", new HashMap(), "a", "mp4", 0, false, "", null, null, 1024);
		paused.state = DownloadState.PAUSED;
		DownloadManager.jobs.add(paused);
		// Two finished downloads plus one paused job give the plural finished hint with a resume
		// action.
		DownloadManager.finishedCount = 2;
		WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(app.getString(R.string.hint_finished_many, 2), snackbar(a));
		TextView action = a.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(app.getString(R.string.hint_resume_paused), action.getText().toString());
		// The action resumes the paused job to QUEUED and starts DownloadService.
		action.performClick();
		assertEquals(DownloadState.QUEUED, paused.state);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A second WebActivity shows no snackbar, so the finished hint appears only once.
		assertNull(snackbar(Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()));
	}

	@Test
	public void vaultTipThenQueueHintOnce() throws Exception {
		saved(1);
		String page = serve(Map.of("/", "<html><body>clips</body></html>")) + "/";
		WebActivity a = Web.browse(page);
		later();
		// Three downloads in turn give the vault tip, then the queue hint, then only the plain
		// queued text.
		String[] shown = {app.getString(R.string.tip_gallery_vault), app.getString(R.string.hint_queue), app.getString(R.string.queued_download)};
		for (String text : shown) {
			// Calls the WebView's download listener as a page link would, with a size of 1 << 20
			// bytes.
			shadowOf(a.webView).getDownloadListener().onDownloadStart(page + "v.mp4", "", "", "video/mp4", 1 << 20);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(text, snackbar(a));
			later();
		}
		// Every start still queued a job, even though the snackbar text changed.
		assertEquals(3, DownloadManager.jobs.size());
	}

	@Test
	public void adBlockerHintAtTheSecondBlockedRedirectOnce() throws Exception {
		String page = serve(Map.of("/", "<html><body>clips</body></html>")) + "/";
		// In the first tab the second blocked redirect shows the ad-blocker hint. A second tab
		// gets only the cross-domain text both times, so the hint shows once across tabs.
		String[] tab1 = {app.getString(R.string.error_cross_domain_suspect), app.getString(R.string.hint_adblocker)};
		String[] tab2 = {tab1[0], tab1[0]};
		for (String[] shown : new String[][] {tab1, tab2}) {
			WebActivity a = Web.browse(page);
			later();
			for (String text : shown) {
				// True means WebActivity blocked the redirect to the other domain.
				assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, request("https://reelport.example/win", true, false, null, null)));
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(text, snackbar(a));
				later();
			}
		}
	}
}
