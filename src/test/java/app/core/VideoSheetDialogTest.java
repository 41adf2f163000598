/*
 * Drives VideoSheetDialog through the browser's download button, with media served by MediaServer.
 * open waits out the sheet's tap guard, clicks the button, and lays the sheet out at 1080x2280 so
 * RecyclerView rows exist to inspect and click. Tests then check row text, the quality dialog,
 * jobs queued in the static DownloadManager.jobs, and the activities started, including
 * ProActivity when access is missing. setUp clears that job list because it would otherwise carry
 * over between tests.
 */
package app.core;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.vault.Found;
import com.quameren.android.ProActivity;
import com.quameren.android.WebActivity;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download button opens the sheet: one row a video, a tap starts it, the variant button opens the quality list. */
@RunWith(RobolectricTestRunner.class)
public class VideoSheetDialogTest {
	/**
	 * Two variants, 360 and 720 pixels high, which become the two entries of the quality list.
	 */
	static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhigh.m3u8\n";
	/**
	 * Two 30-second segments, so a variant lasts 1:00, the duration the row shows.
	 */
	static final String MEDIA = "#EXTM3U\n#EXTINF:30,\ns0.ts\n#EXTINF:30,\ns1.ts\n#EXT-X-ENDLIST\n";
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
		DownloadManager.jobs.clear();
	}

	static VideoSheetDialog open(WebActivity a) {
		// Robolectric's clock starts near 0; the sheet ignores taps within 800 ms of uptime 0 (its double-tap guard)
		android.os.SystemClock.sleep(1000);
		a.fab.performClick();
		VideoSheetDialog sheet = a.popup;
		assertNotNull(sheet);
		View root = sheet.getWindow().getDecorView();
		// Without a measure and layout pass the RecyclerView creates no child rows, and
		// getChildCount would be 0.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2280);
		return sheet;
	}

	/**
	 * Joins the text of every visible TextView under v, depth first, each followed by '|', giving
	 * strings such as "Harbour clip|MP4|600 KB|".
	 */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void rowsShowSizesAndVariantsAndATapStartsTheDownload() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.file("/clip.mp4", "video/mp4", MediaServer.bytes(600_000), true)
					.text("/master.m3u8", "application/vnd.apple.mpegurl", MASTER)
					.text("/low.m3u8", "application/vnd.apple.mpegurl", MEDIA).text("/high.m3u8", "application/vnd.apple.mpegurl", MEDIA);
			WebActivity a = Web.browse(s.url("/page.html"), s.url("/clip.mp4"), s.url("/master.m3u8"));
			Web.until(10000, () -> a.detector.queueStore.items().size() == 2);
			VideoSheetDialog sheet = open(a);
			RecyclerView list = sheet.findViewById(2131362091);
			assertEquals(2, list.getChildCount());
			String rows = texts(list.getChildAt(0)) + "\n" + texts(list.getChildAt(1));
			System.out.println("sheet rows: " + rows);
			// The size may use a non-breaking space before its unit, so it is replaced before
			// matching "600 KB".
			assertTrue(rows, rows.contains("Harbour clip|MP4|") && rows.replace('\u00a0', ' ').contains("600 KB"));
			assertTrue(rows, rows.contains("720p") && rows.contains("1:00"));

			// Row order is not fixed, so the row whose text contains 720p is taken as the HLS one.
			View hlsRow = list.getChildAt(0), mp4Row = list.getChildAt(1);
			if (!texts(hlsRow).contains("720p")) {
				hlsRow = list.getChildAt(1);
				mp4Row = list.getChildAt(0);
			}
			// the variant button opens the quality list; the choice is kept for the item and the site
			hlsRow.findViewById(((VideoViewHolder) list.getChildViewHolder(hlsRow)).primaryButton.getId()).performClick();
			AlertDialog quality = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView options = (ListView) ((ViewGroup) quality.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
			assertEquals(2, options.getAdapter().getCount());
			// Treats the second stored item as the master, and checks which of its variants is 360
			// high, so the click always picks the low one whatever the order.
			Found hls = a.detector.queueStore.items().get(1);
			int low = ((app.vault.SiteOption) hls.variants.get(0)).height == 360 ? 0 : 1;
			options.performItemClick(options.getAdapter().getView(low, null, options), low, 0);
			// The choice is stored as the list position under the master URL, and sheet.quality()
			// then reports its height, 360.
			assertEquals(Integer.valueOf(low), a.getChoiceIds().get(s.url("/master.m3u8")));
			assertEquals(360, sheet.quality());

			// a tap on the mp4 row queues its download and starts the service
			mp4Row.performClick();
			assertEquals(1, DownloadManager.jobs.size());
			assertEquals(s.url("/clip.mp4"), DownloadManager.jobs.get(0).url);
			Intent service = shadowOf(app).getNextStartedService();
			assertEquals("com.quameren.android.DownloadService", service.getComponent().getClassName());
		}
	}

	@Test
	public void multiSelectAndSavePrivatelyAreRefusedWithoutAccess() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.file("/a.mp4", "video/mp4", MediaServer.bytes(600_000), true).file("/b.mp4", "video/mp4", MediaServer.bytes(700_000), true);
			WebActivity a = Web.browse(s.url("/page.html"), s.url("/a.mp4"), s.url("/b.mp4"));
			Web.until(10000, () -> a.detector.queueStore.items().size() == 2);
			VideoSheetDialog sheet = open(a);
			// Without saved access the select button still shows, but tapping it leaves selection
			// mode off and opens ProActivity with from=select.
			assertEquals(View.VISIBLE, sheet.selectBtn.getVisibility());
			sheet.selectBtn.performClick();
			assertFalse(sheet.selectionMode);
			assertEquals("select", nextPro().getStringExtra("from"));
			// The quality row likewise leads to ProActivity with from=private, and no download job
			// is queued.
			sheet.qualityRow.performClick();
			assertEquals("private", nextPro().getStringExtra("from"));
			assertTrue(DownloadManager.jobs.isEmpty());
		}
	}

	@Test
	public void withAccessTheSelectedVideosDownloadTogether() throws Exception {
		// A trial start of now in vh_pro gives this test access.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		try (MediaServer s = new MediaServer()) {
			s.file("/a.mp4", "video/mp4", MediaServer.bytes(600_000), true).file("/b.mp4", "video/mp4", MediaServer.bytes(700_000), true)
					.file("/c.mp4", "video/mp4", MediaServer.bytes(800_000), true);
			WebActivity a = Web.browse(s.url("/page.html"), s.url("/a.mp4"), s.url("/b.mp4"), s.url("/c.mp4"));
			Web.until(10000, () -> a.detector.queueStore.items().size() == 3);
			VideoSheetDialog sheet = open(a);
			sheet.selectBtn.performClick();
			assertTrue(sheet.selectionMode);
			RecyclerView list = sheet.findViewById(2131362091);
			// Rows 0 and 2 of three are picked. Each round idles the main looper and lays the list
			// out again, so the rows reflect the previous click before the next one.
			for (int row : new int[] {0, 2}) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.AT_MOST));
				list.layout(0, 0, 1080, list.getMeasuredHeight());
				list.getChildAt(row).performClick();
			}
			// A copy is taken because confirming ends selection mode.
			java.util.Set<Object> picked = new java.util.HashSet<>(sheet.selectedIds);
			assertEquals(2, picked.size());
			sheet.confirmBtn.performClick();
			assertEquals(2, DownloadManager.jobs.size());
			// The two queued jobs are exactly the selected entries, in any order, so selectedIds
			// holds the item URLs.
			assertEquals(picked, new java.util.HashSet<>(java.util.List.of(DownloadManager.jobs.get(0).url, DownloadManager.jobs.get(1).url)));
			assertFalse(sheet.selectionMode);
		}
	}

	@Test
	public void pageWithoutVideoShowsNoneAndTheReportRowOpensTheReportPage() throws Exception {
		try (MediaServer s = new MediaServer()) {
			WebActivity a = Web.browse(s.url("/empty.html"));
			Web.until(3000, () -> true);
			VideoSheetDialog sheet = open(a);
			assertEquals(0, ((RecyclerView) sheet.findViewById(2131362091)).getChildCount());
			assertEquals(View.VISIBLE, sheet.emptyText.getVisibility());
			sheet.findViewById(2131362254).performClick();
			Intent report = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, report.getAction());
			// The report link carries a u= query parameter.
			assertTrue(report.getDataString(), report.getDataString().contains("u="));
		}
	}

	/**
	 * Takes the next started activity, requires it to be ProActivity, and returns its intent so
	 * callers can read the from extra.
	 */
	Intent nextPro() {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(ProActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}
}
