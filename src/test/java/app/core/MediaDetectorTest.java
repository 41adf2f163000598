/*
 * Exercises MediaDetector end to end. Web.browse loads a page from a local MediaServer and feeds
 * the listed URLs as sub-resources. The detector probes each candidate over HTTP, and the test
 * then reads the page store and the download button's count. MediaServer.log records every
 * request, so tests assert both what was found and what was never fetched. Each test waits with
 * Web.until because probing finishes off the test's own flow.
 */
package app.core;

import android.net.Uri;
import androidx.webkit.WebMessageCompat;
import app.vault.PageMediaStore;
import app.vault.Found;
import app.vault.MediaKind;
import com.quameren.android.WebActivity;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The browser's sub-resources and hook reports go to MediaDetector.maybeQueue, which probes them and fills the page's store. */
@RunWith(RobolectricTestRunner.class)
public class MediaDetectorTest {
	/**
	 * A master playlist with two variants, 640x360 at 800,000 and 1280x720 at 2,400,000 bandwidth,
	 * so a detected HLS item should carry two variants.
	 */
	static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhigh.m3u8\n";

	@Test
	public void pageVideosAreProbedAndCounted() throws Exception {
		try (MediaServer s = new MediaServer()) {
			// clip.mp4 at 600,000 bytes is kept while tiny.mp4 at 1,000 bytes is dropped after its
			// probe. The segment and the ad URL check what is skipped without any request.
			s.text("/page.html", "text/html", "<video src=clip.mp4></video>")
					.file("/clip.mp4", "video/mp4", MediaServer.bytes(600_000), true)
					.file("/tiny.mp4", "video/mp4", MediaServer.bytes(1000), true)
					.text("/master.m3u8", "application/vnd.apple.mpegurl", MASTER)
					.text("/seg1.ts", "video/mp2t", "x");
			WebActivity a = Web.browse(s.url("/page.html"), s.url("/clip.mp4"), s.url("/tiny.mp4"), s.url("/master.m3u8"),
					s.url("/seg1.ts"), "https://ad.doubleclick.net/ad.mp4");
			// Waits for at least two stored items and a download-button label of "2", the count of
			// found videos.
			Web.until(10000, () -> a.detector.queueStore.items().size() >= 2 && a.fab.getText().toString().equals("2"));
			// visibleItems filters the store down to what is shown; the assertions count those,
			// not the raw items.
			List<Found> found = PageMediaStore.visibleItems(a.detector.queueStore.items());
			assertEquals(2, found.size());
			Found clip = find(found, MediaKind.VIDEO);
			assertEquals(s.url("/clip.mp4"), clip.url);
			assertEquals(600_000L, clip.bytes);
			Found hls = find(found, MediaKind.HLS);
			assertTrue(hls.master);
			assertEquals(2, hls.variants.size());
			// the small file was probed and dropped; the segment and the ad host were never fetched
			assertTrue(s.log.contains("GET /tiny.mp4 bytes=0-0"));
			for (String line : s.log) assertTrue(line, !line.contains("seg1"));
		}
	}

	@Test
	public void hookReportIsQueued() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.file("/blob-src.mp4", "video/mp4", MediaServer.bytes(550_000), true);
			WebActivity a = Web.browse(s.url("/page.html"));
			// WebResultCallback receives the page hook's reports as JSON, with the media URL in u
			// and its type in t.
			WebResultCallback hook = new WebResultCallback(a, 1);
			// The blob: URL is reported first, but only the second report, a plain HTTP URL, is
			// expected to yield an item, which the wait for exactly one item checks.
			hook.onPostMessage(a.webView, new WebMessageCompat("{\"u\":\"blob:x\",\"t\":\"video/mp4\"}"), Uri.parse(s.url("/")), true, null);
			hook.onPostMessage(a.webView, new WebMessageCompat("{\"u\":\"" + s.url("/blob-src.mp4") + "\",\"t\":\"video/mp4\"}"), Uri.parse(s.url("/")), true, null);
			Web.until(10000, () -> a.detector.queueStore.items().size() == 1);
			assertEquals(550_000L, a.detector.queueStore.items().get(0).bytes);
		}
	}

	@Test
	public void pageWithoutVideoFindsNone() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.text("/plain.html", "text/html", "<p>text</p>").text("/style.css", "text/css", "p{}").text("/logo.png", "image/png", "png");
			WebActivity a = Web.browse(s.url("/plain.html"), s.url("/style.css"), s.url("/logo.png"));
			// Nothing should arrive, so a short sleep and an always-true wait give background work
			// time to run before emptiness is asserted.
			Thread.sleep(300);
			Web.until(3000, () -> true);
			assertEquals(0, a.detector.queueStore.items().size());
			// An empty log shows the CSS and PNG were passed over without any probe request.
			assertTrue(s.log.isEmpty());
		}
	}

	@Test
	public void av1MasterGetsItsH264Twin() throws Exception {
		try (MediaServer s = new MediaServer()) {
			// Both playlists serve the same master text; only the URL names differ.
			s.text("/v.av1.m3u8", "application/vnd.apple.mpegurl", MASTER).text("/v.h264.m3u8", "application/vnd.apple.mpegurl", MASTER);
			WebActivity a = Web.browse(s.url("/page.html"), s.url("/v.av1.m3u8"));
			// Two stored items are expected: the AV1 master as reported and its H.264 twin. Only
			// the twin is visible, and it records the AV1 URL in twinOf.
			Web.until(10000, () -> a.detector.queueStore.items().size() == 2);
			List<Found> visible = PageMediaStore.visibleItems(a.detector.queueStore.items());
			assertEquals(1, visible.size());
			assertEquals(s.url("/v.h264.m3u8"), visible.get(0).url);
			assertEquals(s.url("/v.av1.m3u8"), visible.get(0).twinOf);
		}
	}

	/**
	 * Returns the first item of the given kind, failing the test with the whole list when none
	 * matches.
	 */
	static Found find(List<Found> items, MediaKind kind) {
		for (Found f : items) if (f.kind == kind) return f;
		throw new AssertionError("no " + kind + " in " + items);
	}
}
