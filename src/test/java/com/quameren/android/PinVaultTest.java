/*
 * Tests the PIN vault through its screens under Robolectric: PinSetupActivity in modes 0 to 4 for
 * set up, change, recovery, decoy and new code; LockActivity for unlocking; and SettingsActivity
 * for the fingerprint switch. Input goes through the Vault helper typing on a pad, and Vault.until
 * waits for the background checks to settle. Vault state sits in the key file and in VaultManager
 * statics, so fresh() resets it before each test and lockScreen() clears VaultManager.state before
 * building. The Finger shadow captures the app's BiometricPrompt request, and touch() answers it
 * with the same crypto object, so the real fingerprint sealing and opening run.
 */
package com.quameren.android;

import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLockManager;
import app.core.PinPad;
import app.core.PinStep;
import app.core.VaultManager;
import app.vault.VaultUtils;

import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PIN vault's jobs from the screens: set up, unlock, wrong PINs and their waits, erase, recover, change, decoy, fingerprint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealNanos.class, PinVaultTest.Finger.class})
public class PinVaultTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		Vault.fresh();
	}

	LockActivity lockScreen() {
		VaultManager.state = null;
		// The next extra of private is why a good unlock starts PrivateActivity.
		return Robolectric.buildActivity(LockActivity.class, new Intent(app, LockActivity.class).putExtra("next", "private")).setup().get();
	}

	/** Types pin on the lock screen and waits for the check's answer on the pad. */
	static void tryPin(LockActivity a, String pin) throws InterruptedException {
		Vault.type(a.findViewById(R.id.lockCard), pin);
		// Waits until unlockRunning clears. Reading the pad before then would see the message from
		// before the check.
		Vault.until(() -> !a.unlockRunning);
	}

	PinSetupActivity setupScreen(int mode) {
		// mode picks the flow: 0 set up, 1 change, 2 after recovery, 3 decoy, 4 new recovery code,
		// as the tests below use them.
		return Robolectric.buildActivity(PinSetupActivity.class, new Intent(app, PinSetupActivity.class).putExtra("mode", mode)).setup().get();
	}

	@Test
	public void setUpShowsTheCodeChecksItsEndAndMakesTheKeyFile() throws Exception {
		PinSetupActivity a = setupScreen(0);
		// The first entry moves to CONFIRM. The second starts key creation, which ends at the CODE
		// step that shows the recovery code.
		Vault.type(a.padView, "135790");
		assertEquals(PinStep.CONFIRM, a.state);
		Vault.type(a.padView, "135790");
		Vault.until(() -> a.state == PinStep.CODE);
		String code = ((TextView) a.findViewById(R.id.pin_code_text)).getText().toString();
		// Once normalized, the shown code has exactly 20 characters.
		assertEquals(20, VaultUtils.normalizeCode(code).length());
		a.findViewById(R.id.btn_setup_code).performClick();
		a.checkField.setText("0000");
		a.findViewById(R.id.btn_check_done).performClick();
		assertEquals(app.getString(R.string.setup_pin_check_wrong), a.checkLayout.getError().toString());
		// The last four characters, lower-cased, pass the check, so the check ignores case.
		a.checkField.setText(code.substring(code.length() - 4).toLowerCase());
		a.findViewById(R.id.btn_check_done).performClick();
		assertTrue(a.isFinishing());
		assertTrue(new File(app.getNoBackupFilesDir(), "vault.keys").isFile());
		assertTrue(VaultManager.isOpen());
		// The first PIN set up lands in slot 0.
		assertEquals(Integer.valueOf(0), VaultManager.getSlotIndex(app, "135790"));
	}

	@Test
	public void weakOrShortPinsAreRefusedAndAMismatchStartsOver() {
		PinSetupActivity a = setupScreen(0);
		// Each weak PIN is refused at once and leaves the screen in CHOOSE.
		for (String weak : new String[]{"111111", "123456", "987654"}) {
			Vault.type(a.padView, weak);
			assertEquals(PinStep.CHOOSE, a.state);
			assertEquals(app.getString(R.string.pin_err_weak), a.pad.messageView.getText().toString());
		}
		Vault.type(a.padView, "135790");
		// A confirm that differs from the first entry sends the flow back to CHOOSE.
		Vault.type(a.padView, "135791");
		assertEquals(PinStep.CHOOSE, a.state);
		assertEquals(app.getString(R.string.pin_err_mismatch), a.pad.messageView.getText().toString());
		// Five digits are refused as too short.
		Vault.type(a.padView, "13579");
		assertEquals(app.getString(R.string.err_pin_too_short), a.pad.messageView.getText().toString());
		assertEquals(PinStep.CHOOSE, a.state);
	}

	@Test
	public void rightPinOpensTheVaultAndGoesOnToPrivate() throws Exception {
		Vault.setUp("135790");
		LockActivity a = lockScreen();
		tryPin(a, "135790");
		assertTrue(VaultManager.isOpen());
		assertTrue(a.isFinishing());
		assertEquals(PrivateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPinsWaitThirtySecondsOneFiveAndFifteenMinutes() throws Exception {
		Vault.setUp("135790");
		LockActivity a = lockScreen();
		PinPad pad = a.pinLockView;
		// The first four wrong PINs only ask to try again and leave the pad enabled.
		for (int i = 1; i <= 4; i++) tryPin(a, "246801");
		assertEquals(app.getString(R.string.lock_try_again), pad.messageView.getText().toString());
		assertTrue(pad.enabled);
		// Fails 5 to 8 lock the pad for growing waits. waits[fails - 5] maps fail 5 to 30 s and
		// fail 8 to 15 min.
		String[] waits = {"30 s", "1 min", "5 min", "15 min"};
		for (int fails = 5; fails <= 8; fails++) {
			tryPin(a, "246801");
			assertEquals(app.getString(R.string.lock_wait, waits[fails - 5]), pad.messageView.getText().toString());
			assertFalse(pad.enabled);
			// The fail count is saved in the key file, not only on screen.
			assertEquals(fails, VaultManager.loadKeyFile(app).fails);
			// Ends the saved wait, then makes the screen recheck it, so the pad comes back on
			// without waiting real time.
			Vault.endWait(app);
			a.updateLockoutCountdown();
			assertTrue(pad.enabled);
		}
		tryPin(a, "135790");
		assertTrue(VaultManager.isOpen());
		// A right PIN resets the saved fail count to 0.
		assertEquals(0, VaultManager.loadKeyFile(app).fails);
	}

	@Test
	public void theTenthWrongPinErasesTheVaultWhenEraseIsOn() throws Exception {
		Vault.setUp("135790");
		VaultManager.setEraseMode(app, true);
		LockActivity a = lockScreen();
		// Saves 9 fails, so the next wrong PIN is the tenth.
		app.vault.VaultKeys keys = VaultManager.loadKeyFile(app);
		keys.fails = 9;
		VaultManager.saveVaultKeys(app, keys);
		tryPin(a, "246801");
		assertTrue(a.isFinishing());
		// Erasing removes both the key file and the vault directory.
		assertFalse(VaultManager.hasKeyFile(app));
		assertFalse(new File(app.getFilesDir(), "vault").exists());
	}

	@Test
	public void recoveryCodeWithDashesAndSmallLettersLeadsToANewPin() throws Exception {
		String code = Vault.setUp("135790");
		LockActivity a = lockScreen();
		a.findViewById(R.id.menuButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TextView input = Vault.find(dialog.getWindow().getDecorView(), com.google.android.material.textfield.TextInputEditText.class);
		// Lower-cases the first 10 characters and puts a dash after them, so the code is accepted
		// despite case and dashes.
		input.setText(code.substring(0, 10).toLowerCase() + "-" + code.substring(10));
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Vault.until(a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		// Recovery leads on to PinSetupActivity in mode 2 to choose a new PIN.
		assertEquals(2, next.getIntExtra("mode", -1));
		PinSetupActivity s = Robolectric.buildActivity(PinSetupActivity.class, next).setup().get();
		Vault.type(s.padView, "258036");
		Vault.type(s.padView, "258036");
		Vault.until(s::isFinishing);
		assertEquals(Integer.valueOf(0), VaultManager.getSlotIndex(app, "258036"));
		// The old PIN no longer matches any slot.
		assertNull(VaultManager.getSlotIndex(app, "135790"));
	}

	@Test
	public void changePinReplacesTheOldOne() throws Exception {
		Vault.setUp("135790");
		PinSetupActivity s = setupScreen(1);
		Vault.type(s.padView, "258036");
		Vault.type(s.padView, "258036");
		Vault.until(s::isFinishing);
		assertEquals(Integer.valueOf(0), VaultManager.getSlotIndex(app, "258036"));
		assertNull(VaultManager.getSlotIndex(app, "135790"));
	}

	@Test
	public void newRecoveryCodeReplacesTheOldOne() throws Exception {
		String old = Vault.setUp("135790");
		PinSetupActivity s = setupScreen(4);
		Vault.until(() -> s.state == PinStep.CODE);
		String code = ((TextView) s.findViewById(R.id.pin_code_text)).getText().toString();
		// Only the new code unlocks. The old one is refused.
		assertTrue(VaultManager.unlock(app, code));
		assertFalse(VaultManager.unlock(app, old));
	}

	@Test
	public void decoyPinOpensAnEmptyVaultAndMayNotBeTheRealPin() throws Exception {
		Vault.setUp("135790");
		File clip = Vault.file(app, "clip.mp4", 3000);
		// The real vault now holds one entry, which the decoy must not show.
		VaultManager.importFile(VaultManager.getVaultInfo(app), clip, "clip", "mp4", "");
		PinSetupActivity s = setupScreen(3);
		Vault.type(s.padView, "135790");
		Vault.type(s.padView, "135790");
		// Entering the real PIN as the decoy sends the screen back to CHOOSE with
		// decoy_equals_pin.
		Vault.until(() -> s.state == PinStep.CHOOSE);
		assertEquals(app.getString(R.string.decoy_equals_pin), s.pad.messageView.getText().toString());
		Vault.type(s.padView, "975318");
		Vault.type(s.padView, "975318");
		Vault.until(s::isFinishing);
		LockActivity a = lockScreen();
		tryPin(a, "975318");
		// The decoy PIN opens an empty fake vault, while the real PIN still sees the one entry.
		assertTrue(VaultManager.isFakeVault());
		assertEquals(0, VaultManager.listEntries().size());
		a = lockScreen();
		tryPin(a, "135790");
		assertEquals(1, VaultManager.listEntries().size());
	}

	/**
	 * The device's biometric prompt (Robolectric's own answers without the request's crypto object): keeps the request;
	 * touch() answers as the device does for an enrolled finger, with the crypto object the app asked with.
	 */
	@Implements(value = android.hardware.biometrics.BiometricPrompt.class, minSdk = 28)
	public static class Finger {
		/**
		 * The last request is kept in statics, so tests can reach it without the prompt object.
		 */
		static CryptoObject crypto;
		static Executor executor;
		static AuthenticationCallback callback;

		@Implementation
		protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
			// Only records the request. Nothing answers until touch().
			Finger.crypto = crypto;
			Finger.executor = executor;
			Finger.callback = callback;
		}

		@Implementation
		protected void authenticate(CancellationSignal cancel, Executor executor, AuthenticationCallback callback) {
			// The overload without a crypto object records null for it.
			authenticate(null, cancel, executor, callback);
		}

		static void touch() {
			// Clears callback before answering, so a later touch needs a new request, and a
			// non-null callback shows that a new request came.
			AuthenticationCallback cb = callback;
			callback = null;
			// Reports success through the app's own executor, handing back the crypto object the
			// app asked with.
			executor.execute(() -> cb.onAuthenticationSucceeded(new AuthenticationResult(crypto, 2)));
			// Runs anything the executor posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A fingerprint sensor with a finger enrolled, and Pro through the trial. */
	void fingerprintDevice() {
		((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		// A trial started now gives Pro, which the fingerprint option needs.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		// Cleared, so a non-null callback afterwards proves this screen asked.
		Finger.callback = null;
	}

	static MaterialSwitch biometricSwitch(SettingsActivity s) {
		ViewGroup g = s.security;
		for (int i = 0; i < g.getChildCount(); i++) {
			// Finds the security row whose title is the biometric title and returns its toggle.
			if (((TextView) g.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(s.getString(R.string.biometric_title))) return g.getChildAt(i).findViewById(R.id.toggle);
		}
		throw new AssertionError("no biometric row");
	}

	/** The biometric row tapped in Settings (vault open) and the finger touched: the prompt's cipher seals the vault key. */
	SettingsActivity enrolFingerprint() throws Exception {
		Vault.setUp("135790");
		fingerprintDevice();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((View) biometricSwitch(s).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The app must have asked with a crypto object holding a cipher. touch() then lets that
		// cipher seal the vault key.
		assertNotNull(Finger.callback);
		assertNotNull(Finger.crypto.getCipher());
		Finger.touch();
		return s;
	}

	@Test
	public void fingerprintEnrolFromSettingsStoresTheSealedKey() throws Exception {
		SettingsActivity s = enrolFingerprint();
		// The sealed key in bioBox must be longer than 12 + 16 bytes.
		assertTrue(VaultManager.loadKeyFile(app).bioBox.length > 12 + 16);
		assertTrue(biometricSwitch(s).isChecked());
	}

	@Test
	public void fingerprintOpensTheVaultOnTheLockScreen() throws Exception {
		enrolFingerprint();
		// Locks before the lock screen is built, so the fingerprint has something to open.
		AppLockManager.lockNow();
		LockActivity a = lockScreen();
		// With a sealed key saved, the lock screen shows the fingerprint button.
		assertEquals(View.VISIBLE, a.findViewById(R.id.fingerprintButton).getVisibility());
		Finger.touch();
		assertTrue(VaultManager.isOpen());
		assertTrue(a.isFinishing());
		assertEquals(PrivateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appLockWithoutAVaultAsksForTheFingerprint() {
		fingerprintDevice();
		// Turns app lock on with no vault set up.
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("app_lock", true).commit();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With app lock on, SettingsActivity sends the user to LockActivity as it starts.
		Intent lock = shadowOf(s).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		LockActivity a = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
		// The lock screen stays open until the finger is touched.
		assertFalse(a.isFinishing());
		Finger.touch();
		assertTrue(a.isFinishing());
		// After the fingerprint, a new SettingsActivity starts nothing, so the app counts as
		// unlocked.
		assertNull(shadowOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()).getNextStartedActivity());
	}
}
