/*
 * Opens each activity from the Intent Android would deliver and checks either what it shows or
 * that it finishes at once. setUp installs the stub keystore provider, locks the app and clears
 * the static download jobs, so every test starts locked with no jobs. createVault makes and opens
 * a vault with the fixed PIN. open() drives the activity to resumed, runs pending main-looper
 * tasks and, when given a name, renders the decor view into a PNG. waitFor polls for results that
 * worker threads post back, such as PIN checks.
 */
package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.AppLockManager;
import app.core.DownloadManager;
import app.core.PinStep;
import app.core.VaultManager;
import app.vault.VaultEntry;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Each screen opens from its own Intent, as Android starts it, and shows what it binds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	static final String PIN = "135790";
	Application app;

	@Before
	public void setUp() {
		// The keystore provider has to be in place before any vault is created or unlocked.
		stubs.AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		// Locking here means a vault opened by an earlier test cannot carry over.
		AppLockManager.lockNow();
		DownloadManager.jobs.clear();
	}

	<T extends Activity> T open(Class<T> cls, Intent intent, String png) throws Exception {
		T a = Robolectric.buildActivity(cls, intent.setComponent(new ComponentName(app, cls))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A finishing activity has nothing worth drawing, so the render is skipped.
		if (png != null && !a.isFinishing()) {
			View root = a.getWindow().getDecorView();
			// EXACTLY specs force a 1080 by 2280 size, and layout must follow measure before draw
			// gives a complete picture.
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 2280);
			Bitmap bm = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream("/tmp/screen-" + png + ".png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Creates the vault as PinSetupActivity's first setup does and leaves it open. */
	void createVault() {
		// createVault's result must be non-empty, and the vault is left open.
		assertFalse(VaultManager.createVault(app, PIN).isEmpty());
	}

	void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 600 times at 50 ms, about 30 seconds, and idles the main looper each round
		// so that results posted by worker threads get handled; the final assert fails if the
		// condition never held.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void coverWithoutDisguiseRestoresNormalEntry() throws Exception {
		PackageManager pm = app.getPackageManager();
		ComponentName browser = new ComponentName(app, "com.quameren.android.BrowserActivity");
		ComponentName calc = new ComponentName(app, "com.quameren.android.CalculatorEntry");
		// With the browser entry disabled and no disguise set, the cover re-enables it, leaves the
		// calculator entry disabled, shows a toast and finishes.
		pm.setComponentEnabledSetting(browser, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		CoverActivity a = open(CoverActivity.class, new Intent(), null);
		assertTrue(a.isFinishing());
		assertEquals(app.getString(2131886184), ShadowToast.getTextOfLatestToast());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(browser));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calc));
	}

	@Test
	public void coverWithDisguiseShowsCalculator() throws Exception {
		// Setting the disguise flag makes the cover stay open as a calculator.
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("disguise", true).commit();
		CoverActivity a = open(CoverActivity.class, new Intent(), "cover");
		assertFalse(a.isFinishing());
		assertEquals("0", text(a, R.id.valueView));
		a.findViewById(R.id.calc_7).performClick();
		a.findViewById(R.id.calc_add).performClick();
		// The display shows the expression as typed, so "7" then "+" gives "7+".
		assertEquals("7+", text(a, R.id.valueView));
	}

	@Test
	public void downloadsShowsEmptyList() throws Exception {
		DownloadsActivity a = open(DownloadsActivity.class, new Intent(), "downloads");
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void lockShowsPinPadAndOpensPrivateAfterUnlock() throws Exception {
		createVault();
		// createVault leaves the vault open, so it is locked again to make the PIN pad appear.
		AppLockManager.lockNow();
		LockActivity a = open(LockActivity.class, new Intent().putExtra("next", "private"), "lock");
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lockCard).getVisibility());
		assertNotNull(a.pinLockView);
		// Each PIN digit maps to a button named btn_ plus that digit, which is looked up by name.
		for (char c : PIN.toCharArray()) a.findViewById(getId("btn_" + c)).performClick();
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(a::isFinishing);
		assertTrue(VaultManager.isOpen());
		// The "next" extra "private" makes a successful unlock start PrivateActivity.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PrivateActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void lockWithoutNextJustCloses() throws Exception {
		// With no vault yet, LockActivity finishes at once.
		assertTrue(open(LockActivity.class, new Intent(), null).isFinishing());
		createVault();
		AppLockManager.lockNow();
		LockActivity a = open(LockActivity.class, new Intent(), null);
		assertFalse(a.isFinishing());
		for (char c : PIN.toCharArray()) a.findViewById(getId("btn_" + c)).performClick();
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(a::isFinishing);
		// Without a "next" extra, unlocking starts no other activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	int getId(String name) {
		// getIdentifier resolves the id by name at run time and returns 0 if it is missing.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	@Test
	public void pinSetupFirstRunCreatesVault() throws Exception {
		PinSetupActivity a = open(PinSetupActivity.class, new Intent(), "pin-setup");
		assertEquals(app.getString(R.string.title_pin_set), ((MaterialToolbar) a.findViewById(R.id.pin_toolbar)).getTitle().toString());
		// The first round sets the PIN and the second confirms it.
		for (int round = 0; round < 2; round++) {
			for (char c : PIN.toCharArray()) a.findViewById(getId("btn_" + c)).performClick();
			a.findViewById(R.id.btn_submit).performClick();
		}
		// Setup ends on the CODE step with a non-empty code shown, and the vault is open.
		waitFor(() -> a.state == PinStep.CODE);
		assertTrue(VaultManager.isOpen());
		assertFalse(text(a, R.id.pin_code_text).isEmpty());
	}

	@Test
	public void pinSetupModesNeedOpenVault() throws Exception {
		// Modes 1 to 4 all finish at once while no vault exists.
		for (int mode = 1; mode <= 4; mode++) {
			assertTrue(open(PinSetupActivity.class, new Intent().putExtra("mode", mode), null).isFinishing());
		}
		createVault();
		// Indexed by mode, with entry 0 unused: modes 1 and 2 share the change title and mode 3
		// has the reset title.
		int[] titles = {0, R.string.title_pin_change, R.string.title_pin_change, R.string.title_pin_reset};
		for (int mode = 1; mode <= 3; mode++) {
			PinSetupActivity a = open(PinSetupActivity.class, new Intent().putExtra("mode", mode), null);
			assertEquals(app.getString(titles[mode]), ((MaterialToolbar) a.findViewById(R.id.pin_toolbar)).getTitle().toString());
		}
		// Mode 4 goes straight to the CODE step and shows a code.
		PinSetupActivity a = open(PinSetupActivity.class, new Intent().putExtra("mode", 4), null);
		waitFor(() -> a.state == PinStep.CODE);
		assertFalse(text(a, R.id.pin_code_text).isEmpty());
		// Once a vault exists, opening without a mode (first-run setup) finishes at once.
		assertTrue(open(PinSetupActivity.class, new Intent(), null).isFinishing());
	}

	@Test
	public void privateAsksForPinWhenLocked() throws Exception {
		PrivateActivity a = open(PrivateActivity.class, new Intent(), null);
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
		// The lock screen is told to return to the private screen after unlocking.
		assertEquals("private", next.getStringExtra("next"));
		createVault();
		PrivateActivity b = open(PrivateActivity.class, new Intent(), "private");
		assertFalse(b.isFinishing());
		// With an open but empty vault, the private screen stays open and shows its empty view.
		assertEquals(View.VISIBLE, b.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void playerOpensVaultEntryAndClosesWithoutOne() throws Exception {
		assertTrue(open(PlayerActivity.class, new Intent(), null).isFinishing());
		// A missing id and an unknown id both close the player.
		assertTrue(open(PlayerActivity.class, new Intent().putExtra("id", "nope"), null).isFinishing());
		createVault();
		File src = new File(app.getCacheDir(), "clip.mp4");
		Files.write(src.toPath(), new byte[4096]);
		VaultEntry entry = VaultManager.importFile(VaultManager.getVaultInfo(app), src, "clip", "mp4", "example.org");
		// Robolectric's MediaInfo takes the duration (5000 ms) and the preparation delay (0), so
		// the player can prepare the imported clip.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		PlayerActivity a = open(PlayerActivity.class, new Intent().putExtra("id", entry.id), "player");
		assertFalse(a.isFinishing());
		assertEquals("clip", text(a, R.id.player_title));
	}

	@Test
	public void settingsShowsVersion() throws Exception {
		SettingsActivity a = open(SettingsActivity.class, new Intent(), "settings");
		assertFalse(a.isFinishing());
		assertTrue(text(a, R.id.version).length() > 0);
	}

	@Test
	public void proTakesFromAndActivationLinks() throws Exception {
		ProActivity a = open(ProActivity.class, new Intent().putExtra("from", "settings"), "pro");
		// The "from" value settings is kept as the source, while Home yields pro.
		assertEquals("settings", a.source);
		assertEquals("pro", open(ProActivity.class, new Intent().putExtra("from", "Home"), null).source);
		ProActivity b = open(ProActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/activate?code=12-34 56")), null);
		// The code in a link is cut down to its digits, as on the Pro screen test.
		assertEquals("123456", b.codeInput.getText().toString());
		ProActivity c = open(ProActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("quameren://pro?k=bogus")), null);
		assertEquals(View.VISIBLE, c.statusView.getVisibility());
		// An invalid key in the link leaves a visible, non-empty status message.
		assertTrue(c.statusView.getText().length() > 0);
	}

	@Test
	public void webLoadsViewAndSharedUrls() throws Exception {
		WebActivity a = open(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")), "web");
		assertEquals("https://example.org/a", shadowOf(a.webView).getLastLoadedUrl());
		// For ACTION_SEND, the URL is taken out of the surrounding words in EXTRA_TEXT and loaded
		// on its own.
		WebActivity b = open(WebActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "look at http://example.org/v?id=1 now"), null);
		assertEquals("http://example.org/v?id=1", shadowOf(b.webView).getLastLoadedUrl());
	}
}
