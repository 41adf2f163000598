/*
 * Helpers for vault tests: fresh() resets static app state, and type() and setUp() go through the
 * PIN screens as a user does. until() and runService() wait for work done on real worker threads,
 * and privateScreenWith() and onlyEntry() put files into the vault and read them back. A typical
 * test calls fresh() first, because AppLockManager and AppState keep static fields that carry over
 * from earlier tests. Waits use the wall clock, because encryption jobs run on real threads
 * outside Robolectric's looper.
 */
package com.quameren.android.support;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLockManager;
import app.core.AppState;
import app.core.PinStep;
import app.core.VaultManager;
import app.vault.VaultEntry;

import com.quameren.android.PinSetupActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.R;
import com.quameren.android.VaultService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Vault test steps: a fresh app state, taps on a PIN pad, a vault set up through PinSetupActivity, waiting for worker threads. */
public final class Vault {
	/**
	 * This is indexed by digit value, so '7' - '0' picks btn_7; a PIN must therefore hold only the
	 * characters 0 to 9.
	 */
	static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};

	private Vault() {
	}

	/** The key store stand-in installed and emptied; the app's static lock and vault state as after a cold start. */
	public static void fresh() {
		stubs.AndroidKeyStoreProvider.install();
		stubs.AndroidKeyStoreProvider.forgetAll();
		// The vault is locked first, and then the counters and times it uses are zeroed.
		AppLockManager.lockNow();
		AppLockManager.activeCount = 0;
		AppLockManager.stoppedAt = 0L;
		AppLockManager.graceUntil = 0L;
		AppState.state = null;
		AppState.resultMessage = null;
	}

	/** Taps the digits of pin on the pad inside root, then the submit key (a disabled key takes no tap). */
	public static void type(View root, String pin) {
		for (char c : pin.toCharArray()) tap(root.findViewById(DIGITS[c - '0']));
		tap(root.findViewById(R.id.btn_submit));
	}

	static void tap(View v) {
		// A disabled key is skipped instead of clicked, so taps beyond what the pad accepts do
		// nothing.
		if (v.isEnabled()) v.performClick();
	}

	/** Runs the main looper until the condition holds; fails after two minutes. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Each round runs the tasks posted to the main looper, checks the condition, and sleeps 20
		// ms of real time so that worker threads can move on.
		long end = System.currentTimeMillis() + 120000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20L);
		}
	}

	/** The wait after the last wrong PIN is over (as if its time had passed). */
	public static void endWait(Context ctx) {
		app.vault.VaultKeys keys = VaultManager.loadKeyFile(ctx);
		// With lastFail at 0, the wait that follows a wrong PIN counts as long over.
		keys.lastFail = 0L;
		VaultManager.saveVaultKeys(ctx, keys);
	}

	/** The first view of that class under root (depth first), or null. */
	public static <T extends View> T find(View root, Class<T> cls) {
		// The root itself is checked first, and then its children in order, depth first.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A file of size bytes (0, 1, 2 ... 250, 0, 1 ...) in the cache folder. */
	public static File file(Context ctx, String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Byte i is i % 251, so byte 251 is 0 again.
		for (int i = 0; i < size; i++) data[i] = (byte) (i % 251);
		File f = new File(ctx.getCacheDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Android runs the service the app started last (VaultService), as the system would; waits for its job to end. */
	public static VaultService runService(Context ctx) throws InterruptedException {
		// This takes the most recent startService Intent off Robolectric's queue.
		Intent started = shadowOf((Application) ctx).getNextStartedService();
		if (started == null) throw new AssertionError("no service started");
		VaultService s = Robolectric.buildService(VaultService.class, started).create().get();
		// onStartCommand is called by hand with start id 1, as the system would call it.
		s.onStartCommand(started, 0, 1);
		// No frames while the job runs: the list's header row comes and goes with AppState.state, which the job's thread
		// clears before it posts the update (a layout in that gap binds a row that is no longer there).
		long end = System.currentTimeMillis() + 120000L;
		while (AppState.state != null && System.currentTimeMillis() < end) Thread.sleep(20L);
		// Once the state is cleared, the updates the job posted are run on the main looper.
		until(() -> AppState.state == null);
		return s;
	}

	/**
	 * A vault (PIN 135790) with the given files, each "name.ext" then its size: put in files/private as an older version left
	 * them, moved in by the Private screen's own migrate. Returns the screen, listing them.
	 */
	public static ActivityController<PrivateActivity> privateScreenWith(Context ctx, Object... nameAndSize) throws Exception {
		fresh();
		setUp("135790");
		File old = new File(ctx.getFilesDir(), "private");
		old.mkdirs();
		for (int i = 0; i < nameAndSize.length; i += 2) {
			// Arguments come in pairs, so their count must be even. Each file is first written to
			// the cache as "x", which is overwritten each time, and then copied under its name.
			// Files.copy throws when the name is already there, so names must differ.
			Files.copy(file(ctx, "x", (Integer) nameAndSize[i + 1]).toPath(), new File(old, (String) nameAndSize[i]).toPath());
		}
		// Opening the screen starts the migration service that runService then runs.
		ActivityController<PrivateActivity> c = Robolectric.buildActivity(PrivateActivity.class).setup();
		runService(ctx);
		// The list must show one row per name and size pair.
		until(() -> c.get().visibleItems.size() == nameAndSize.length / 2);
		if (old.list().length != 0) throw new AssertionError("files left in files/private");
		return c;
	}

	/** The Private list's row showing name (the list laid out as on a phone screen). */
	public static View row(PrivateActivity a, String name) {
		// The list is measured and laid out at 1080 × 4000, which makes it create its child rows;
		// a row off that area is not found.
		a.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		a.list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < a.list.getChildCount(); i++) {
			TextView title = a.list.getChildAt(i).findViewById(R.id.title);
			if (title != null && name.equals(title.getText().toString())) return a.list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	/** First-time setup as the user does it: PIN, the same PIN again, the code shown, its last four typed back. Returns the code. */
	public static String setUp(String pin) throws InterruptedException {
		ActivityController<PinSetupActivity> c = Robolectric.buildActivity(PinSetupActivity.class, new Intent(RuntimeEnvironment.getApplication(), PinSetupActivity.class)).setup();
		PinSetupActivity a = c.get();
		// The PIN is typed twice, once to set it and once to confirm it. The worker thread then
		// moves the screen to the CODE step.
		type(a.padView, pin);
		type(a.padView, pin);
		until(() -> a.state == PinStep.CODE);
		String code = ((TextView) a.findViewById(R.id.pin_code_text)).getText().toString();
		a.findViewById(R.id.btn_setup_code).performClick();
		// Only the last four characters of the code shown are typed back.
		a.checkField.setText(code.substring(code.length() - 4));
		a.findViewById(R.id.btn_check_done).performClick();
		// Setup counts as done only if the screen is closing and the vault is open.
		if (!a.isFinishing() || !VaultManager.isOpen()) throw new AssertionError("setup did not finish");
		// The screen is taken through its teardown so that it does not stay alive into the test.
		c.pause().stop().destroy();
		return code;
	}

	/** The one vault entry, and its bytes as the vault's reader decrypts them. */
	public static byte[] onlyEntry(String name) {
		if (VaultManager.listEntries().size() != 1) throw new AssertionError("vault entries: " + VaultManager.listEntries().size());
		VaultEntry entry = VaultManager.listEntries().get(0);
		if (!name.equals(entry.name)) throw new AssertionError("entry " + entry.name);
		byte[] read = new byte[(int) entry.bytes];
		// The whole entry is read from offset 0, and a read that returns fewer bytes than the
		// entry's size fails the check.
		if (new app.core.ChunkedMediaSource(VaultManager.openVaultFile(entry)).readAt(0, read, 0, read.length) != read.length) throw new AssertionError("short read");
		return read;
	}
}
