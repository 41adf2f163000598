/*
 * Drives the app-update path end to end under Robolectric. A stubbed HTTPS server serves files
 * that each test writes into a temporary folder. Each test then opens a screen that checks for an
 * update, downloads the APK, compares its SHA-256, and either starts the installer or refuses.
 * setUp installs the keystore stub, the server and its folder before any activity is built, so the
 * check that runs at launch finds them, and tearDown stops the server. Assertions wait on
 * AppUpdater.downloading and pendingUpdate, static state the updater keeps across tests, and on
 * the request paths the stub server records.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quameren.android.R;
import com.quameren.android.SettingsActivity;
import com.quameren.android.WebActivity;
import com.quameren.android.support.MediaServer;
import com.quameren.android.support.Web;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app update (latest.json, the APK, its SHA-256, the installer) and the engine update, from the screens that start them. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
	Application app;
	HttpServer server;
	File folder;
	/**
	 * A 300,000-byte body from MediaServer.bytes. It is served as the APK and, in the engine test,
	 * as the engine zip, so expected checksums come from the same array.
	 */
	final byte[] apk = MediaServer.bytes(300_000);

	@Before
	public void setUp() throws Exception {
		stubs.AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh temporary folder, so files written by put in one test are never
		// served in the next.
		folder = Files.createTempDirectory("updates").toFile();
		server = stubs.StubHttps.start();
		// UpdateServer serves the folder's files under the relative paths that put writes, and
		// records each requested path in UpdateServer.requests, which the tests later inspect.
		stubs.UpdateServer.install(server, folder);
		Web.forgetFileProviderPaths();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Writes data at path under the served folder, creating parent directories first; an existing
	 * file at that path is overwritten.
	 */
	void put(String path, byte[] data) throws Exception {
		File f = new File(folder, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/**
	 * Builds a latest.json announcing release code 16, name 1.7.0, with the caller's checksum and
	 * the APK's real length; taking the checksum as a parameter lets one test announce a
	 * mismatching value.
	 */
	String latestJson(String sha) {
		return "{\"code\":16,\"name\":\"1.7.0\",\"url\":\"https://reelport.example/android/app-16.apk\",\"sha\":\"" + sha + "\",\"bytes\":" + apk.length + "}";
	}

	/**
	 * Hex-encodes the SHA-256 digest as 64 lowercase digits, two per byte through %02x, so a byte
	 * 0x0a becomes "0a".
	 */
	static String sha256(byte[] b) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/**
	 * Searches from the root view so that views outside v's own subtree, such as the snackbar's
	 * text and action, are found; returns null when no view has the id.
	 */
	static TextView find(View v, int id) {
		return (TextView) v.getRootView().findViewById(id);
	}

	@Test
	public void aNewerReleaseIsAnnouncedDownloadedCheckedAndInstalled() throws Exception {
		put("android/latest.json", latestJson(sha256(apk)).getBytes("UTF-8"));
		put("android/app-16.apk", apk);
		// A leftover APK for the older code 14 sits in the updates cache; the assertion right
		// after launch shows the activity has already removed it.
		File stale = new File(app.getCacheDir(), "updates/update-14.apk");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[]{1});
		WebActivity a = Robolectric.buildActivity(WebActivity.class, new Intent().setComponent(new ComponentName(app, WebActivity.class))).setup().get();
		assertFalse(stale.exists());
		// The update check runs asynchronously, so the test polls for up to 20 seconds until both
		// the saved release and the snackbar exist.
		Web.until(20000, () -> AppUpdater.loadSavedUpdate(a) != null && find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text) != null);
		assertEquals("1.7.0", AppUpdater.loadSavedUpdate(a).name);
		assertTrue(find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text).getText().toString().startsWith(a.getString(R.string.wake_update_available)));
		// Tapping the snackbar action starts the download; the end of it is seen as downloading
		// cleared and pendingUpdate null.
		find(a.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
		Web.until(20000, () -> !AppUpdater.downloading.get() && AppUpdater.pendingUpdate == null);
		// The installer intent must view the cached APK as a package archive and grant read
		// permission on its URI.
		Intent installer = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The saved file is named by release code 16 and must hold exactly the bytes served.
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/update-16.apk").toPath()));
		assertTrue(stubs.UpdateServer.requests.contains("/android/app-16.apk"));
	}

	@Test
	public void aWrongChecksumIsRefused() throws Exception {
		put("android/app-16.apk", apk);
		// The announced checksum belongs to a single zero byte, so the served APK cannot match it.
		ReleaseInfo wrong = AppUpdater.parseUpdateInfo(latestJson(sha256(new byte[]{0})));
		// Writes the release straight into the vh_app_update preferences that loadSavedUpdate
		// reads, so no network check is needed to reach the badge.
		app.getSharedPreferences("vh_app_update", 0).edit().putInt("code", wrong.code).putString("name", wrong.name)
				.putString("url", wrong.url).putString("sha", wrong.sha).putLong("bytes", wrong.bytes).commit();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View badge = s.findViewById(R.id.update_badge);
		// The saved release makes the settings badge visible. Tapping it sets downloading before
		// performClick returns, which the next assertion checks.
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.performClick();
		assertTrue(AppUpdater.downloading.get());
		Web.until(20000, () -> !AppUpdater.downloading.get() && AppUpdater.pendingUpdate == null);
		// On a mismatch no installer starts, and neither the final APK nor its .part download file
		// is left in the cache.
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(new File(app.getCacheDir(), "updates/update-16.apk").exists());
		assertFalse(new File(app.getCacheDir(), "updates/update-16.apk.part").exists());
		// rules of latest.json: a code, a url and a 64-digit SHA-256; only a code above 15 is an update
		assertNull(AppUpdater.parseUpdateInfo("{\"code\":16,\"url\":\"u\",\"sha\":\"abc\"}"));
		assertNull(AppUpdater.parseUpdateInfo("[]"));
		// A saved code of 15 is not above the limit, so loadSavedUpdate returns null.
		app.getSharedPreferences("vh_app_update", 0).edit().putInt("code", 15).commit();
		assertNull(AppUpdater.loadSavedUpdate(app));
	}

	/** The engine update reads the release, then stops at UpdateChecker.readBundledVersion's blank asset name. */
	@Test
	public void theEngineUpdateReadsTheReleaseAndStopsAtItsBlankAssetName() throws Exception {
		// A release listing an engine zip and a checksum file. The checksum line uses the
		// sha256sum layout (digest, two spaces, name) and matches the zip's bytes.
		put("repos/yt-dlp/yt-dlp/releases/latest", ("{\"tag_name\":\"2099.01.01\",\"assets\":[{\"name\":\"engine.zip\",\"browser_download_url\":"
				+ "\"https://api.github.com/dl/engine.zip\"},{\"name\":\"SHA2-256SUMS\",\"browser_download_url\":\"https://api.github.com/dl/SHA2-256SUMS\"}]}").getBytes("UTF-8"));
		put("dl/SHA2-256SUMS", (sha256(apk) + "  engine.zip\n").getBytes("UTF-8"));
		put("dl/engine.zip", apk);
		// Launching the browser screen starts the engine check in the background.
		Robolectric.buildActivity(WebActivity.class, new Intent().setComponent(new ComponentName(app, WebActivity.class))).setup();
		// Waits until the release was requested and UpdateChecker.updating is cleared.
		Web.until(20000, () -> stubs.UpdateServer.requests.contains("/repos/yt-dlp/yt-dlp/releases/latest") && !UpdateChecker.updating.get());
		// The checksum file is never fetched and no "checked" time is saved, so the engine update
		// ended before any download.
		assertFalse(stubs.UpdateServer.requests.contains("/dl/SHA2-256SUMS"));
		assertFalse(app.getSharedPreferences("vh_ytdlp", 0).contains("checked"));
		try {
			UpdateChecker.readBundledVersion(app);
			throw new AssertionError("the blank asset name opened");
		} catch (java.io.IOException expected) {
		}
	}
}
