/*
 * Tests the Downloads screen under Robolectric. Each test seeds the static DownloadManager.jobs
 * list or the saved history, then opens the activity, finds rows by title after a forced layout,
 * and clicks their buttons or menu items. It then checks job states, started intents and services,
 * and the MediaStore stub's rows. Every test seeds its jobs or files before open(). pick() walks
 * the popup menu that a saved-file row opens.
 */
package com.quameren.android;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.core.DownloadManager;
import app.core.DownloadState;
import app.core.DownloadTask;
import app.core.HistoryItem;
import app.vault.MediaKind;
import app.vault.VaultUtils;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;
import com.quameren.android.support.Web;
import java.io.OutputStream;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import stubs.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Downloads screen: active and finished jobs with pause/resume/retry/cancel/remove, and the saved files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
	Application app;
	/**
	 * Set by open(). row() reads it, so open() must run first.
	 */
	DownloadsActivity screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Installs the MediaStore stub, so insertDownloadUri writes into it and tests can check
		// that its rows are empty after a delete or move.
		MediaStoreProvider.install();
		// The jobs list is static and outlives each test, so clearing it keeps an earlier test's
		// jobs off this screen.
		DownloadManager.jobs.clear();
	}

	/**
	 * Builds a job with the next id from nextId, a URL and page URL made from name, and name as
	 * its title, which row() matches. It registers the job in the shared list.
	 */
	DownloadTask job(String name, DownloadState state) {
		DownloadTask t = new DownloadTask(DownloadManager.nextId.getAndIncrement(), "http://127.0.0.1:9/" + name + ".mp4", MediaKind.VIDEO,
				"https://quillbox.example/watch/" + name, new HashMap(), name, "mp4", 0, false, "", null, null, 1024);
		// The state is set by hand with no download running, so the test picks which buttons and
		// texts the row shows.
		t.state = state;
		DownloadManager.jobs.add(t);
		return t;
	}

	void open() {
		// setup() takes the activity through create, start, resume and visible before any row
		// lookup.
		screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
	}

	/** The list's row whose title is [title], after the posted updates ran. */
	View row(String title) throws Exception {
		// The condition is already true, so this call is used only to let the posted list updates
		// run before the views are read.
		Web.until(1000, () -> true);
		View root = screen.getWindow().getDecorView();
		// RecyclerView makes its child rows during layout, so without a fixed 1080 by 2280 measure
		// and layout getChildCount would stay at zero.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2280);
		RecyclerView list = screen.findViewById(R.id.list);
		// Only laid-out children are searched, and the first row whose title text matches wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.title);
			if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
		}
		// Null means no row has that title, which tests use to prove that a job or file was
		// removed.
		return null;
	}

	@Test
	public void activeJobsPauseResumeAndCancel() throws Exception {
		DownloadTask a = job("first", DownloadState.QUEUED), b = job("second", DownloadState.QUEUED);
		open();
		assertEquals("Waiting…", ((TextView) row("first").findViewById(R.id.status_text)).getText().toString());
		// The pause button toggles: the first click sets PAUSED, and the second sets QUEUED again
		// and starts DownloadService.
		row("first").findViewById(R.id.pause_btn).performClick();
		assertEquals(DownloadState.PAUSED, a.state);
		row("first").findViewById(R.id.pause_btn).performClick();
		assertEquals(DownloadState.QUEUED, a.state);
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// On an active job the action button cancels.
		row("second").findViewById(R.id.action).performClick();
		assertEquals(DownloadState.CANCELLED, b.state);
		// a cancelled job sits under "finished"; its action now removes it
		row("second").findViewById(R.id.action).performClick();
		assertFalse(DownloadManager.jobs.contains(b));
		assertNull(row("second"));
	}

	@Test
	public void failedJobOffersReportRetryAndItsPage() throws Exception {
		DownloadTask f = job("broken", DownloadState.FAILED);
		f.errorMessage = "HTTP 404";
		open();
		View r = row("broken");
		assertEquals("HTTP 404", ((TextView) r.findViewById(R.id.status_text)).getText().toString());
		// On a failed job copy_link opens a VIEW intent whose data carries a u= parameter.
		r.findViewById(R.id.copy_link).performClick();
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, report.getAction());
		assertTrue(report.getDataString(), report.getDataString().contains("u="));
		// A tap on the row itself opens the job's page URL in WebActivity.
		r.performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://quillbox.example/watch/broken", page.getDataString());
		// For a failed job pause_btn retries: the state returns to QUEUED, errorMessage is cleared
		// and the service is started.
		r.findViewById(R.id.pause_btn).performClick();
		assertEquals(DownloadState.QUEUED, f.state);
		assertNull(f.errorMessage);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void savedFileOpensSharesDeletesAndPrivateNeedsPro() throws Exception {
		// Writes 1234 real bytes, so the history item's size of 1234 matches the stored content.
		Uri uri = VaultUtils.insertDownloadUri(app, "Harbour clip", "mp4", null);
		try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
			out.write(new byte[1234]);
		}
		DownloadManager.addToHistory(app, new HistoryItem("Harbour clip.mp4", uri.toString(), 1234, 1L, "quillbox.example"));
		open();
		View r = row("Harbour clip.mp4");
		r.performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());
		assertEquals("video/mp4", view.getType());

		pick(r, "Share");
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(uri, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
		// With no trial preference set, Move to private opens ProActivity with from=private and
		// moves nothing.
		pick(r, "Move to private");
		Intent pro = shadowOf(app).getNextStartedActivity();
		assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
		assertEquals("private", pro.getStringExtra("from"));
		pick(r, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Web.until(1000, () -> true);
		assertTrue(DownloadManager.loadHistory(app).isEmpty());
		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertNull(row("Harbour clip.mp4"));
	}

	/** Opens the row's menu (a popup list, as Android shows it) and taps the item with that label. */
	void pick(View row, String label) {
		row.findViewById(R.id.btn_media_menu).performClick();
		// The latest popup is the menu that the click just opened.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The ListView sits somewhere inside the popup's content view, so find() searches the
		// tree.
		ListView list = find(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
				// The item is clicked by position, so a null view and id 0 are enough.
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null if the tree has none.
	 */
	static ListView find(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	@Config(shadows = RealNanos.class)
	public void savedFileMovesIntoTheVaultFromTheDownloadsScreen() throws Exception {
		byte[] data = MediaServer.bytes(300_000);
		// A trial started now gives Pro, so this time Move to private goes ahead instead of
		// opening ProActivity.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		Vault.fresh();
		Vault.setUp("135790");
		Uri uri = VaultUtils.insertDownloadUri(app, "Harbour clip", "mp4", null);
		try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
			out.write(data);
		}
		DownloadManager.addToHistory(app, new HistoryItem("Harbour clip.mp4", uri.toString(), data.length, 1L, "quillbox.example"));
		// Registers 100,000 total, free and available blocks for the files dir, so StatFs queries
		// there return fixed numbers.
		ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
		open();
		pick(row("Harbour clip.mp4"), "Move to private");
		// The move finishes in the background. Waiting until the history is empty shows it has
		// ended.
		Vault.until(() -> DownloadManager.loadHistory(app).isEmpty());
		// The vault entry holds the same 300,000 bytes and the MediaStore row is gone, so the file
		// was moved, not copied.
		assertArrayEquals(data, Vault.onlyEntry("Harbour clip"));
		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertNull(row("Harbour clip.mp4"));
	}
}
