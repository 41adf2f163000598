/*
 * Drives WebActivity at a post page served by an HTTPS stub and checks the first item its detector
 * queues. The page holds two application/json script blocks, and only the second carries the post
 * data. That data lists three video_versions entries, one of them on plain http. The expected item
 * is the largest https entry, titled from the caption's first line with its whitespace collapsed,
 * and reporting that entry's height.
 */
package app.vault;

import android.content.Intent;
import android.net.Uri;
import com.quameren.android.WebActivity;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import com.sun.net.httpserver.HttpsServer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A Threads post page: the post's JSON in the page gives its video (the largest https video_versions entry). */
@RunWith(RobolectricTestRunner.class)
public class ThreadsPostExtractorTest {
	/**
	 * The 1080x1920 entry is the largest but uses http, so the 720x1280 big.mp4 is expected. The
	 * caption opens with a newline and has runs of spaces and a second line, and these must reduce
	 * to "Sunset over the bay".
	 */
	static final String POST = "{\"require\":{\"data\":{\"code\":\"DAbc123xyz\",\"caption\":{\"text\":\"\\n  Sunset   over the bay\\nsecond line\"},"
			+ "\"video_duration\":12.5,\"video_versions\":[{\"url\":\"https://www.threads.com/v/small.mp4\",\"width\":320,\"height\":568},"
			+ "{\"url\":\"https://www.threads.com/v/big.mp4\",\"width\":720,\"height\":1280},{\"url\":\"http://www.threads.com/v/plain.mp4\",\"width\":1080,\"height\":1920}]}}}";

	@Test
	public void threadsPostGivesItsVideo() throws Exception {
		HttpsServer https = stubs.StubHttps.start();
		try {
			byte[] html = ("<html><script type=\"application/json\" data-sjs>{\"other\":1}</script><script type=\"application/json\" data-sjs>"
					+ POST + "</script></html>").getBytes(StandardCharsets.UTF_8);
			// Only the page and big.mp4 get contexts on the stub; small.mp4 and plain.mp4 are
			// never served.
			https.createContext("/@sea.views/post/DAbc123xyz", ex -> MediaServer.send(ex, 200, "text/html", html, 0, html.length, false));
			byte[] big = MediaServer.bytes(800_000);
			https.createContext("/v/big.mp4", ex -> MediaServer.send(ex, 200, "video/mp4", big, 0, big.length, false));
			String page = "https://www.threads.com/@sea.views/post/DAbc123xyz";
			WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
			a.detector.setPageUrl(page);
			// Polls for up to 10000 ms until the detector's queue store holds an item.
			Web.until(10000, () -> !a.detector.queueStore.items().isEmpty());
			Found item = a.detector.queueStore.items().get(0);
			assertEquals("https://www.threads.com/v/big.mp4", item.url);
			assertEquals(MediaKind.VIDEO, item.kind);
			assertEquals("Sunset over the bay", item.title);
			assertEquals(1280, item.height);
		} finally {
			// Runs in finally so the stub's port is released even when an assertion fails.
			https.stop(0);
		}
	}
}
