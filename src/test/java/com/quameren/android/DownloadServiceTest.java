/*
 * Tests the download pipeline end to end under Robolectric. start builds a WebActivity on a page
 * and calls startDownload, which queues a DownloadTask and starts DownloadService. startService
 * takes that started intent, builds the service and returns its worker thread, which
 * runStartedService joins. Saved files go through the MediaStore provider installed in setUp, and
 * saved reads them back from the row the job's URI names. The cases cover whole, resumed and
 * parallel downloads, HLS and paired formats remuxed through a shadowed MediaExtractor, refusal of
 * a protected stream, and private saves into the vault.
 */
package com.quameren.android;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import app.core.AppUtilsKt;
import app.core.DownloadManager;
import app.core.DownloadState;
import app.core.DownloadTask;
import app.core.SitePrefs;
import app.core.VaultManager;
import app.vault.VaultDataSource;
import app.vault.VaultUtils;
import app.vault.MediaKind;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;
import com.quameren.android.support.Web;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import stubs.MediaStoreProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebActivity.startDownload queues a job and starts DownloadService, which runs the queue into Download/QuameRen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MediaStoreProvider.install();
		// DownloadManager keeps jobs and finishedCount in static fields, so they are reset because
		// tests assert their exact values.
		DownloadManager.jobs.clear();
		DownloadManager.finishedCount = 0;
		shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
	}

	/** Takes the service intent the app started and runs the service on it until its queue is empty. */
	static void runStartedService(Application app) throws InterruptedException {
		Thread worker = startService(app);
		// Waits up to 60 s for the worker, and skips the join when the service returned no thread.
		if (worker != null) worker.join(60000);
		Web.until(1000, () -> true);
	}

	static Thread startService(Application app) {
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the app started no service", started);
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// Builds the service from the intent the app actually started, then delivers
		// onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get().worker;
	}

	static DownloadTask start(String page, String url, MediaKind kind, String name) {
		WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
		a.detector.setPageUrl(page);
		a.startDownload(url, kind, name, "mp4", Collections.emptyMap(), url, true, "");
		// The job just queued is the last one in the list.
		return DownloadManager.jobs.get(DownloadManager.jobs.size() - 1);
	}

	static byte[] saved(DownloadTask job) throws Exception {
		// Resolves the job's content URI to the provider's backing file.
		return Files.readAllBytes(MediaStoreProvider.file(job.fileUri).toPath());
	}

	@Test
	public void mp4DownloadsWholeIntoDownloads() throws Exception {
		byte[] data = MediaServer.bytes(600_000);
		try (MediaServer s = new MediaServer()) {
			s.file("/clip.mp4", "video/mp4", data, true);
			DownloadTask job = start(s.url("/page.html"), s.url("/clip.mp4"), MediaKind.VIDEO, "Harbour: clip");
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(data, saved(job));
			// All 600,000 bytes are counted, so the progress is exactly 1.0.
			assertEquals(600_000, job.downloadedBytes);
			assertEquals(1.0f, job.getProgress(), 0f);
			ContentValues row = MediaStoreProvider.rows.get(Long.parseLong(job.fileUri.getLastPathSegment()));
			// The colon is removed from "Harbour: clip", giving "Harbour clip.mp4"; is_pending 0
			// marks the row as published.
			assertEquals("Harbour clip.mp4", row.getAsString("_display_name"));
			assertEquals("Download/QuameRen", row.getAsString("relative_path"));
			assertEquals(0, (int) row.getAsInteger("is_pending"));
			assertEquals(1, DownloadManager.finishedCount);
			assertEquals("Harbour clip.mp4", DownloadManager.loadHistory(app).get(0).name);
		}
	}

	@Test
	public void privateSiteNeedsTheLicenceSoTheFileStillGoesToDownloads() throws Exception {
		try (MediaServer s = new MediaServer()) {
			s.file("/clip.mp4", "video/mp4", MediaServer.bytes(500_000), true);
			app.getSharedPreferences("vh_sites", 0).edit().putBoolean("p" + SitePrefs.hashSite(app, "127.0.0.1"), true).commit();
			DownloadTask job = start(s.url("/page.html"), s.url("/clip.mp4"), MediaKind.VIDEO, "private?");
			assertFalse(job.isPrivate);
			runStartedService(app);
			assertEquals(DownloadState.DONE, job.state);
			assertEquals(500_000, saved(job).length);
		}
	}

	/** The first answer stops halfway; the job is paused there and, resumed, asks for the rest (or, unranged, takes it all again). */
	void pauseAndResume(boolean ranges) throws Exception {
		byte[] data = MediaServer.bytes(1_000_000);
		CountDownLatch paused = new CountDownLatch(1);
		try (MediaServer s = new MediaServer()) {
			s.server.createContext("/slow.mp4", ex -> {
				String range = ex.getRequestHeaders().getFirst("Range");
				s.log.add(range);
				if (ranges && range != null) {
					// The -1 limit keeps the trailing empty string, so "bytes=500000-" gives
					// ["500000", ""] and to defaults to the last byte, 999999.
					String[] span = range.substring(6).split("-", -1);
					int from = Integer.parseInt(span[0]), to = span[1].isEmpty() ? data.length - 1 : Integer.parseInt(span[1]);
					ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
					MediaServer.send(ex, 206, "video/mp4", data, from, to - from + 1, true);
				} else if (paused.getCount() > 0) {
					ex.getResponseHeaders().add("Content-Type", "video/mp4");
					// The first unranged request declares 1,000,000 bytes but sends only half,
					// waits for the pause, then throws so the connection drops mid-body.
					ex.sendResponseHeaders(200, data.length);
					OutputStream out = ex.getResponseBody();
					out.write(data, 0, 500_000);
					out.flush();
					try {
						paused.await();
					} catch (InterruptedException ignored) {
					}
					throw new RuntimeException("connection dropped");
				} else {
					// Later unranged requests get the whole file with 200, so a resume without
					// ranges takes everything again.
					MediaServer.send(ex, 200, "video/mp4", data, 0, data.length, false);
				}
			});
			DownloadTask job = start(s.url("/page.html"), s.url("/slow.mp4"), MediaKind.VIDEO, "slow");
			Thread runner = startService(app);
			long end = System.currentTimeMillis() + 20000;
			while (job.downloadedBytes < 500_000 && System.currentTimeMillis() < end) Thread.sleep(20);
			// The job is paused before the latch is released, so it is already paused when the
			// connection drops.
			DownloadManager.pauseJob(app, job.id);
			paused.countDown();
			runner.join(60000);
			assertEquals(DownloadState.PAUSED, job.state);
			assertEquals(500_000, saved(job).length);
			// The half-written file is kept, and its row stays pending (is_pending 1) while
			// unfinished.
			assertEquals(1, (int) MediaStoreProvider.rows.get(Long.parseLong(job.fileUri.getLastPathSegment())).getAsInteger("is_pending"));

			DownloadManager.resumeJob(app, job.id);
			// resumeJob only marks the job; starting the service queues a new intent for
			// runStartedService to take.
			AppUtilsKt.startDownloadService(app);
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(data, saved(job));
			// The ranged case must have asked for the rest, from byte 500,000 to the end.
			if (ranges) assertTrue(s.log.toString(), s.log.contains("bytes=500000-"));
		}
	}

	@Test
	public void pausedDownloadResumesWhereItStopped() throws Exception {
		pauseAndResume(true);
	}

	@Test
	public void serverIgnoringRangeStillGivesTheWholeFile() throws Exception {
		pauseAndResume(false);
	}

	@Test
	public void largeFileComesInParallelPieces() throws Exception {
		// 10 MiB plus 123 bytes; the logged range 2097152-4194303 is the second 2 MiB piece,
		// starting at 2 * 1024 * 1024.
		byte[] data = MediaServer.bytes(10 * 1024 * 1024 + 123);
		try (MediaServer s = new MediaServer()) {
			s.file("/big.mp4", "video/mp4", data, true);
			DownloadTask job = start(s.url("/page.html"), s.url("/big.mp4"), MediaKind.VIDEO, "big");
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(data, saved(job));
			assertTrue(s.log.toString(), s.log.contains("GET /big.mp4 bytes=2097152-4194303"));
		}
	}

	@Test
	@Config(shadows = ReadingExtractor.class)
	public void hlsStreamIsFetchedSegmentBySegmentAndRemuxed() throws Exception {
		try (MediaServer s = new MediaServer()) {
			// The master playlist lists one variant, and its playlist lists three segments.
			s.text("/hls/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360\nlow/index.m3u8\n")
					.text("/hls/low/index.m3u8", "application/vnd.apple.mpegurl",
							"#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXTINF:2,\ns2.ts\n#EXT-X-ENDLIST\n");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			for (int i = 0; i < 3; i++) {
				// Sizes are whole multiples of the 188-byte MPEG-TS packet: 1880, 2068 and 2256
				// bytes.
				byte[] segment = MediaServer.bytes(188 * (10 + i));
				s.file("/hls/low/s" + i + ".ts", "video/mp2t", segment, false);
				// stream collects the segments in playlist order, which is the work file the remux
				// should read.
				stream.write(segment);
			}
			DownloadTask job = start(s.url("/page.html"), s.url("/hls/master.m3u8"), MediaKind.HLS, "stream");
			// Robolectric's MediaExtractor parses no file: it gives the track registered for the work file's path, and its
			// MediaMuxer writes the samples as they come. So this checks the work file handed to the remux (the segments in
			// order) and that the remux step runs to the end into the saved file.
			File ts = new File(app.getFilesDir(), "parts/" + job.outputName + ".ts");
			byte[] samples = MediaServer.bytes(4096);
			// Registers the track for the work file's path before the service runs, so the shadow
			// can serve it.
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(ts.getAbsolutePath()), avc(), samples);
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(stream.toByteArray(), ReadingExtractor.read);
			assertArrayEquals(samples, saved(job));
			ContentValues row = MediaStoreProvider.rows.get(Long.parseLong(job.fileUri.getLastPathSegment()));
			assertEquals("stream.mp4", row.getAsString("_display_name"));
			assertEquals(0, (int) row.getAsInteger("is_pending"));
			// The .ts work file is deleted once the remux has finished.
			assertTrue(!ts.exists());
		}
	}

	/**
	 * A 640x360 H.264 format with two codec-specific-data buffers, so the shadowed extractor can
	 * report a video track.
	 */
	static MediaFormat avc() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
		format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 103}));
		format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 104}));
		return format;
	}

	@Test
	public void drmStreamIsRefused() throws Exception {
		try (MediaServer s = new MediaServer()) {
			// A SAMPLE-AES key line with this key format makes the job fail with the message
			// asserted below.
			s.text("/drm.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k\",KEYFORMAT=\"com.apple.streamingkeydelivery\"\n"
					+ "#EXTINF:4,\ns0.ts\n#EXT-X-ENDLIST\n");
			DownloadTask job = start(s.url("/page.html"), s.url("/drm.m3u8"), MediaKind.HLS, "locked");
			runStartedService(app);
			assertEquals(DownloadState.FAILED, job.state);
			assertEquals("protected stream (FairPlay) cannot be saved", job.errorMessage);
		}
	}

	/** Pro (the app's trial) and a vault set up with its PIN. */
	void proWithVault() throws Exception {
		// A trial_start of now makes the Pro trial active.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		Vault.fresh();
		Vault.setUp("135790");
	}

	@Test
	@Config(shadows = RealNanos.class)
	public void savePrivatelyPutsTheDownloadIntoTheVault() throws Exception {
		byte[] data = MediaServer.bytes(600_000);
		proWithVault();
		// With save_private on, the job is marked private when queued.
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("save_private", true).commit();
		try (MediaServer s = new MediaServer()) {
			s.file("/clip.mp4", "video/mp4", data, true);
			DownloadTask job = start(s.url("/page.html"), s.url("/clip.mp4"), MediaKind.VIDEO, "Harbour: clip");
			assertTrue(job.isPrivate);
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(data, Vault.onlyEntry("Harbour clip"));
			assertEquals(VaultManager.listEntries().get(0).id, job.vaultEntryId);
			// A private save creates no MediaStore row and no history entry.
			assertTrue(MediaStoreProvider.rows.isEmpty());
			assertTrue(DownloadManager.loadHistory(app).isEmpty());
		}
	}

	/** Robolectric's MediaExtractor, which reads nothing itself; this one first reads the file or what the app's MediaDataSource gives. */
	@Implements(MediaExtractor.class)
	public static class ReadingExtractor extends ShadowMediaExtractor {
		/**
		 * Static so the test can read what the shadow saw after the service thread ends.
		 */
		static byte[] read, onDisk;
		static final Map<String, byte[]> files = new ConcurrentHashMap<>();

		@Implementation
		protected void setDataSource(MediaDataSource source) {
			try {
				// Reads the whole source from offset 0, with its size cast to int.
				read = new byte[(int) source.getSize()];
				source.readAt(0, read, 0, read.length);
				// Also reads the VaultDataSource's backing file, so the test can compare the
				// encrypted bytes with the plain ones.
				onDisk = Files.readAllBytes(((VaultDataSource) source).file.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			super.setDataSource(source);
		}

		@Implementation
		protected void setDataSource(String path) {
			try {
				// Records each path's bytes in files, and keeps the most recent in read.
				files.put(path, read = Files.readAllBytes(new File(path).toPath()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Calls super after reading, so the shadow still serves the track registered for that
			// source.
			super.setDataSource(path);
		}
	}

	@Test
	@Config(shadows = {RealNanos.class, ReadingExtractor.class})
	public void privateHlsStreamIsKeptEncryptedUntilItReachesTheVault() throws Exception {
		proWithVault();
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("save_private", true).commit();
		try (MediaServer s = new MediaServer()) {
			s.text("/hls/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\ns0.ts\n#EXTINF:4,\ns1.ts\n#EXT-X-ENDLIST\n");
			byte[] s0 = MediaServer.bytes(1880), s1 = MediaServer.bytes(2068), samples = MediaServer.bytes(4096);
			s.file("/hls/s0.ts", "video/mp2t", s0, false).file("/hls/s1.ts", "video/mp2t", s1, false);
			// every MediaDataSource is one data source to the shadow; its muxer writes the samples as they come, with no MP4 boxes
			ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), avc(), samples);
			DownloadTask job = start(s.url("/page.html"), s.url("/hls/index.m3u8"), MediaKind.HLS, "stream");
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			byte[] stream = new byte[s0.length + s1.length];
			System.arraycopy(s0, 0, stream, 0, s0.length);
			System.arraycopy(s1, 0, stream, s0.length, s1.length);
			assertArrayEquals(stream, ReadingExtractor.read);
			assertEquals(stream.length, ReadingExtractor.onDisk.length);
			// The bytes on disk have the same length as the plain stream but differ from it, so
			// the work file was encrypted without changing its size.
			assertFalse(Arrays.equals(stream, ReadingExtractor.onDisk));
			assertArrayEquals(samples, Vault.onlyEntry("stream"));
			assertTrue(MediaStoreProvider.rows.isEmpty());
			// No part files are left behind in the parts directory.
			assertEquals(0, DownloadManager.partsDir(app).list().length);
		}
	}

	/** Android's CookieManager answers null for a URL it cannot parse (the job's "vhx:" URL); Robolectric's throws. */
	@Implements(CookieManager.class)
	public static class AndroidCookies extends ShadowCookieManager {
		static final CookieManager cookies = new RoboCookieManager() {
			@Override
			public String getCookie(String url) {
				try {
					return super.getCookie(url);
				} catch (IllegalArgumentException e) {
					// An unparseable URL answers null instead of throwing.
					return null;
				}
			}
		};

		@Implementation
		protected static CookieManager getInstance() {
			return cookies;
		}
	}

	@Test
	@Config(shadows = {ReadingExtractor.class, AndroidCookies.class})
	public void extractedPickFetchesVideoAndAudioApartAndMuxesThem() throws Exception {
		byte[] video = MediaServer.bytes(300_000), audio = MediaServer.bytes(70_000), vs = MediaServer.bytes(3000), as = MediaServer.bytes(1000);
		try (MediaServer s = new MediaServer()) {
			// a DASH manifest with one video-only and one audio-only file: the engine (yt-dlp -J) gives them as two formats
			s.text("/m.mpd", "application/dash+xml", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\"><Period>"
					+ "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" codecs=\"avc1.64001f\" width=\"640\" height=\"360\" bandwidth=\"900000\"><BaseURL>v.mp4</BaseURL></Representation></AdaptationSet>"
					+ "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\" codecs=\"mp4a.40.2\" bandwidth=\"128000\"><BaseURL>a.m4a</BaseURL></Representation></AdaptationSet></Period></MPD>")
					.file("/v.mp4", "video/mp4", video, true).file("/a.m4a", "audio/mp4", audio, true);
			// The url joins the format ids v and a with + and puts the manifest URL after |.
			DownloadTask job = start(s.url("/watch.html"), "vhx:v+a|" + s.url("/m.mpd"), MediaKind.EXTRACTED, "Harbour: pair");
			// Each format is downloaded to its own part file, named outputName with the .v or .a
			// suffix.
			File v = new File(DownloadManager.partsDir(app), job.outputName + ".v"), a = new File(DownloadManager.partsDir(app), job.outputName + ".a");
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(v.getAbsolutePath()), avc(), vs);
			ShadowMediaExtractor.addTrack(DataSource.toDataSource(a.getAbsolutePath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), as);
			runStartedService(app);
			assertEquals(job.errorMessage, DownloadState.DONE, job.state);
			assertArrayEquals(video, ReadingExtractor.files.get(v.getAbsolutePath()));
			assertArrayEquals(audio, ReadingExtractor.files.get(a.getAbsolutePath()));
			// The muxer writes the video samples first and then the audio samples.
			byte[] both = Arrays.copyOf(vs, vs.length + as.length);
			System.arraycopy(as, 0, both, vs.length, as.length);
			assertArrayEquals(both, saved(job));
			ContentValues row = MediaStoreProvider.rows.get(Long.parseLong(job.fileUri.getLastPathSegment()));
			assertEquals("Harbour pair.mp4", row.getAsString("_display_name"));
			assertEquals("Download/QuameRen", row.getAsString("relative_path"));
			assertEquals(0, (int) row.getAsInteger("is_pending"));
			// Both part files are deleted after muxing.
			assertFalse(v.exists() || a.exists());
		}
	}

	@Test
	public void leaveNoTraceKeepsNoHistory() throws Exception {
		// The Pro trial is set because the leave_no_trace setting is tested together with Pro
		// access.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("leave_no_trace", true).commit();
		try (MediaServer s = new MediaServer()) {
			s.file("/clip.mp4", "video/mp4", MediaServer.bytes(200_000), true);
			DownloadTask job = start(s.url("/page.html"), s.url("/clip.mp4"), MediaKind.VIDEO, "clip");
			runStartedService(app);
			assertEquals(DownloadState.DONE, job.state);
			assertEquals(200_000, saved(job).length);
			assertEquals(1, DownloadManager.finishedCount);
			// The finished count still rises, but no history is written.
			assertTrue(DownloadManager.loadHistory(app).isEmpty());
		}
	}
}
