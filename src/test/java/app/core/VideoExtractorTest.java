/*
 * Checks VideoExtractor.lookup and the ResultHandoffTask that delivers its answer. lookup returns
 * a Future cached per page URL. The task waits on that Future and either adds one EXTRACTED item
 * to the detector's store or leaves an extraction error that getErrorMessageId maps to a message.
 * Both tests set the detector's page URL before handing off the same page.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import app.vault.Found;
import app.vault.MediaKind;
import com.quameren.android.WebActivity;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** VideoExtractor asks the engine (the stand-in runs Debian's yt-dlp -J) off the main thread and caches the answer. */
@RunWith(RobolectricTestRunner.class)
public class VideoExtractorTest {
	@Test
	public void enginesAnswerBecomesTheSheetsExtractedItem() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.text("/watch.html", "text/html", "<html><head><title>Harbour clip</title></head><body><video src=\"clip.mp4\"></video></body></html>")
					.file("/clip.mp4", "video/mp4", MediaServer.bytes(700_000), true);
			String page = s.url("/watch.html");
			WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
			a.detector.setPageUrl(page);
			Future<ScanResult> future = VideoExtractor.lookup(a, page, null);
			// A second lookup for the same page returns the same Future rather than starting
			// another extraction.
			assertSame(future, VideoExtractor.lookup(a, page, null));
			// The task blocks on the Future, so it runs on its own thread while the test polls the
			// store for up to 60 seconds.
			new Thread(new ResultHandoffTask(a, page, page, future, 1)).start();
			Web.until(60000, () -> !a.detector.queueStore.items().isEmpty());
			Found item = a.detector.queueStore.items().get(0);
			assertEquals(MediaKind.EXTRACTED, item.kind);
			// An extracted item's URL is the page URL prefixed with vhx:, not a media URL.
			assertEquals("vhx:" + page, item.url);
			assertTrue(item.variants.size() >= 1);
			assertTrue(VideoExtractor.resultCache.containsKey(page));
			// The page itself was fetched without a range, which the server logs as null.
			assertTrue(s.log.contains("GET /watch.html null"));
		}
	}

	@Test
	public void failedExtractionLeavesTheSheetsMessage() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.text("/none.html", "text/html", "<p>no media</p>");
			String page = s.url("/none.html");
			WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
			a.detector.setPageUrl(page);
			// Run inline: the task awaits the Future on the test thread, so it has finished by the
			// next line.
			new ResultHandoffTask(a, page, page, VideoExtractor.lookup(a, page, null), 1).run();
			assertTrue(a.detector.queueStore.items().isEmpty());
			// A page without media leaves an error that maps to the unavailable message.
			assertEquals(R_unsupported(), VideoExtractor.getErrorMessageId(a.detector.extractionError));
		}
	}

	static int R_unsupported() {
		return com.quameren.android.R.string.extract_error_unavailable;
	}
}
