/*
 * Each test starts from a fresh vault set up with PIN 135790, so the vault is open. The tests then
 * drive the ways it closes: a background timeout, the menu's lock action and a screen-off
 * broadcast. A last test checks that PrivateActivity and PinSetupActivity windows carry
 * FLAG_SECURE.
 */
package com.quameren.android;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import app.core.VaultManager;

import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vault locks again: after lock_after in the background, at screen off; its screens are secure. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealNanos.class)
public class VaultLockTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void openVault() throws Exception {
		Vault.fresh();
		Vault.setUp("135790");
	}

	@Test
	public void locksAfterLockAfterInTheBackground() {
		// lock_after is in milliseconds; 60000 is one minute.
		app.getSharedPreferences("vh_settings", 0).edit().putLong("lock_after", 60000L).apply();
		ActivityController<PrivateActivity> c = Robolectric.buildActivity(PrivateActivity.class).setup();
		// Pausing and stopping puts the only vault screen in the background, which starts the
		// countdown.
		c.pause().stop();
		// The delays run on the main looper; 59 s is short of the limit, and 3 s more makes 62 s,
		// past it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(VaultManager.isOpen());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(VaultManager.isOpen());
	}

	@Test
	public void lockNowFromTheMenuClosesTheVaultAndTheScreen() {
		PrivateActivity p = Robolectric.buildActivity(PrivateActivity.class).setup().get();
		// Runs the menu action directly; the screen must both close the vault and finish.
		p.toolbar.getMenu().performIdentifierAction(R.id.action_lock, 0);
		assertFalse(VaultManager.isOpen());
		assertTrue(p.isFinishing());
	}

	@Test
	public void screenOffLocks() {
		// No activity is started in this test, so the receiver that locks must already be in place
		// after vault setup.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VaultManager.isOpen());
	}

	@Test
	public void vaultScreensAreSecure() {
		PrivateActivity p = Robolectric.buildActivity(PrivateActivity.class).setup().get();
		// Any non-zero result means the secure bit is set in the window flags.
		assertNotEquals(0, p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		// Mode 1 is the change-PIN mode, the same one the settings row starts for an open vault.
		PinSetupActivity s = Robolectric.buildActivity(PinSetupActivity.class, new Intent(app, PinSetupActivity.class).putExtra("mode", 1)).setup().get();
		assertNotEquals(0, s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}
}
