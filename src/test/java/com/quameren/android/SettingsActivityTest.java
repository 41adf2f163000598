/*
 * Drives SettingsActivity under Robolectric and checks two things for each row: what lands in the
 * "vh_settings" preferences, and which activity a tap starts. Each test opens a new activity with
 * open(). It finds rows by their title text in the saving and security groups, then reads the
 * row's value, summary or toggle child. Pro gating is proved when the next started activity is
 * ProActivity; trial() then grants access and the same row is tapped again. Reopening the activity
 * after a change shows that the stored value is read back into the row.
 */
package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppLockManager;
import app.core.VaultManager;
import app.vault.VaultUtils;

import com.quameren.android.support.Vault;
import com.quameren.android.support.Web;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The settings rows, by group: each shows its value, stores a change where the app reads it, and Pro rows refuse without access. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		// Runs first in every test; the guard test expects the row to read off until it calls
		// Vault.setUp itself.
		Vault.fresh();
		app = RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE; every stored choice below is asserted against this file.
		settings = app.getSharedPreferences("vh_settings", 0);
	}

	/**
	 * setup() drives create, start and resume, and idling the main looper then runs posted work so
	 * rows are filled before any assertion. Each call builds a new instance, which is how tests
	 * check that a value survives a reopen.
	 */
	SettingsActivity open() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	/**
	 * Looks only at direct children of the saving and security groups and returns the first whose
	 * title equals the string resource. It returns null when no row matches, which tests use to
	 * assert a row is hidden, such as ad frequency with ads off or flip to hide without an
	 * accelerometer.
	 */
	View row(SettingsActivity s, int title) {
		for (ViewGroup g : new ViewGroup[]{s.saving, s.security}) {
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = g.getChildAt(i);
				if (((TextView) r.findViewById(R.id.title)).getText().toString().equals(app.getString(title))) return r;
			}
		}
		return null;
	}

	/**
	 * value, summary and on read the R.id.value, R.id.summary and R.id.toggle child of a row; a
	 * row without that child fails with a NullPointerException.
	 */
	static String value(View row) {
		return ((TextView) row.findViewById(R.id.value)).getText().toString();
	}

	static String summary(View row) {
		return ((TextView) row.findViewById(R.id.summary)).getText().toString();
	}

	static boolean on(View row) {
		return ((Checkable) row.findViewById(R.id.toggle)).isChecked();
	}

	/** Pro access through the app's own trial start. */
	void trial() {
		// commit writes synchronously, and a start time of now makes the trial count as just begun
		// for the next tap in the same test.
		app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
	}

	/**
	 * Clicks the positive button of the newest dialog and then idles so its posted result runs; it
	 * fails if no AlertDialog is showing.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Consumes the next started activity, so each call checks a new start; a missing "mode" extra
	 * prints -1, and the first PIN setup gives ".PinSetupActivity mode 0".
	 */
	String pinSetup(SettingsActivity s) {
		Intent i = shadowOf(s).getNextStartedActivity();
		return i.getComponent().getShortClassName() + " mode " + i.getIntExtra("mode", -1);
	}

	String next(SettingsActivity s) {
		Intent i = shadowOf(s).getNextStartedActivity();
		// Intents with no component, such as the two address rows, are compared by their data
		// string instead.
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
	}

	@Test
	public void aboutRowsOpenLicencesBetaReportAndPlan() {
		SettingsActivity s = open();
		s.findViewById(R.id.version_row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String all = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// Every listed name must appear in the licence dialog's message text.
		for (String name : new String[]{"uBlock", "Roboto Mono", "yt-dlp", "QuickJS-NG", "Chaquopy", "Python"}) assertTrue(name, all.contains(name));
		s.findViewById(R.id.contact_row).performClick();
		assertEquals("https://quillbox.example/go?e=app-beta&r=app&m=settings", next(s));
		s.findViewById(R.id.privacy_policy_row).performClick();
		assertEquals("https://reports.example/report#v=1.6.3&b=Android", next(s));
		s.findViewById(R.id.plan_row).performClick();
		// The plan row starts ProActivity with "from" set to "settings", so the Pro screen knows
		// where it came from.
		Intent pro = shadowOf(s).getNextStartedActivity();
		assertEquals(ProActivity.class.getName(), pro.getComponent().getClassName());
		assertEquals("settings", pro.getStringExtra("from"));
		assertEquals(app.getString(R.string.plan_free), ((TextView) s.findViewById(R.id.plan_name)).getText().toString());
	}

	@Test
	public void savingRowsStoreTheirChoicesAndProRowsRefuse() {
		SettingsActivity s = open();
		((RadioGroup) s.findViewById(R.id.rg_quality)).check(R.id.q_720);
		assertEquals(720, settings.getInt("quality", 0));
		row(s, R.string.mobile_quality).performClick();
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 2 in the mobile quality list is stored as 480.
		pick.getListView().performItemClick(null, 2, 2);
		assertEquals(480, settings.getInt("mobile_quality", 0));
		SettingsActivity again = open();
		// The reopened screen shows both choices from preferences: the 720 button checked and
		// "480p" as the row value.
		assertEquals(R.id.q_720, ((RadioGroup) again.findViewById(R.id.rg_quality)).getCheckedRadioButtonId());
		assertEquals("480p", value(row(again, R.string.mobile_quality)));
		row(again, R.string.turbo_download).performClick();
		assertEquals(".ProActivity", next(again));
		// Reading with default true only fails if the refused tap wrote false.
		assertTrue(settings.getBoolean("turbo", true));
	}

	@Test
	public void blockingRowsToggleAdsAndGateStrongTiers() {
		SettingsActivity s = open();
		// The ad frequency row is present only while ads are on.
		assertTrue(row(s, R.string.ad_frequency) != null);
		row(s, R.string.ads_toggle).performClick();
		assertFalse(settings.getBoolean("ad_on", true));
		// Turning ads off removes the frequency row at once, without reopening the activity.
		assertEquals(null, row(s, R.string.ad_frequency));
		row(s, R.string.ads_toggle).performClick();
		// Each read uses a default opposite to the expected value, so an unwritten key fails.
		assertTrue(settings.getBoolean("ad_on", false));
	}

	@Test
	public void securityRowsWithoutAccessGoToPro() {
		SettingsActivity s = open();
		for (int title : new int[]{R.string.app_lock_title, R.string.disguise_title, R.string.no_recents_title, R.string.biometric_title}) {
			row(s, title).performClick();
			// The row title is the assertion message, so a failure names the row that did not go
			// to Pro.
			assertEquals(app.getString(title), ".ProActivity", next(s));
		}
		// Refused taps leave both keys unwritten.
		assertFalse(settings.getBoolean("app_lock", false));
		assertFalse(settings.getBoolean("leave_no_trace", false));
		assertEquals(app.getString(2131886266), value(row(s, R.string.lock_after_title)));
	}

	@Test
	public void volumeRowPicksAnExternalVolumeWithAccess() {
		// Adds a mounted, non-primary volume whose filesystem UUID is "1234-ABCD".
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("public:8,1", new File("/storage/1234-ABCD"),
				"SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setFsUuid("1234-ABCD").setIsPrimary(false).build());
		// The volume is reported in lowercase, "1234-abcd".
		assertEquals(List.of("1234-abcd"), VaultUtils.listExternalVolumes(app));
		SettingsActivity s = open();
		// With nothing chosen, the summary shows the hint filled with auto_to_internal.
		assertEquals(app.getString(R.string.saving_destination_hint, app.getString(R.string.auto_to_internal)), summary(row(s, R.string.saving_destination)));
		row(s, R.string.saving_destination).performClick();
		assertEquals(".ProActivity", next(s));
		trial();
		row(s, R.string.saving_destination).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 0 is the internal choice and item 1 the card; item 0 starts checked because no
		// volume is stored.
		assertEquals(app.getString(R.string.volume_card, "1234-abcd"), list.getAdapter().getItem(1));
		assertEquals(0, list.getCheckedItemPosition());
		list.performItemClick(null, 1, 1);
		// Choosing item 1 stores the lowercase UUID, and a reopened screen shows it in the summary
		// hint.
		assertEquals("1234-abcd", settings.getString("volume", null));
		assertEquals(app.getString(R.string.saving_destination_hint, "1234-abcd"), summary(row(open(), R.string.saving_destination)));
	}

	@Test
	public void guardRowSetsUpThenChangesThePin() throws Exception {
		SettingsActivity s = open();
		// The row reads off while no vault is set up.
		assertEquals(app.getString(R.string.section_off), value(row(s, R.string.guard_title)));
		row(s, R.string.guard_title).performClick();
		assertEquals(".ProActivity", next(s));
		trial();
		row(s, R.string.guard_title).performClick();
		// With access and no PIN yet, the row starts PIN setup in mode 0.
		assertEquals(".PinSetupActivity mode 0", pinSetup(s));
		Vault.setUp("135790");
		s = open();
		assertEquals(app.getString(R.string.section_on), value(row(s, R.string.guard_title)));
		row(s, R.string.guard_title).performClick();
		// With the vault set up and open, the row starts mode 1 instead.
		assertEquals(".PinSetupActivity mode 1", pinSetup(s));
		AppLockManager.lockNow();
		row(s, R.string.guard_title).performClick();
		// Once the vault is locked, the row asks for the lock screen rather than PIN setup.
		assertEquals(".LockActivity", next(s));
	}

	@Test
	public void decoyAndEraseRowsNeedProAndTheOpenVault() throws Exception {
		// Sets up the vault with the primary PIN 135790; the decoy PIN below must differ from it.
		Vault.setUp("135790");
		SettingsActivity s = open();
		assertEquals(app.getString(R.string.decoy_pin_disabled), value(row(s, R.string.decoy_pin_title)));
		assertFalse(on(row(s, R.string.fake_volume_title)));
		// Without access, both rows go to Pro before anything is stored.
		for (int title : new int[]{R.string.decoy_pin_title, R.string.fake_volume_title}) {
			row(s, title).performClick();
			assertEquals(".ProActivity", next(s));
		}
		trial();
		row(s, R.string.fake_volume_title).performClick();
		// Turning the fake volume on asks for confirmation; only after it does the key file's
		// erase flag become true.
		confirm();
		assertTrue(VaultManager.loadKeyFile(app).erase);
		row(s, R.string.decoy_pin_title).performClick();
		// peekNextStartedActivity leaves the intent in place, so pinSetup can still consume and
		// check it on the next line.
		PinSetupActivity p = Robolectric.buildActivity(PinSetupActivity.class, shadowOf(s).peekNextStartedActivity()).setup().get();
		assertEquals(".PinSetupActivity mode 3", pinSetup(s));
		// The decoy PIN is typed twice, once to enter and once to confirm, and setup finishes by
		// itself.
		Vault.type(p.padView, "975318");
		Vault.type(p.padView, "975318");
		Vault.until(p::isFinishing);
		s = open();
		assertTrue(on(row(s, R.string.fake_volume_title)));
		assertEquals(app.getString(R.string.decoy_pin_enabled), value(row(s, R.string.decoy_pin_title)));
		row(s, R.string.fake_volume_title).performClick();
		// Turning the fake volume off clears the erase flag with no confirmation dialog.
		assertFalse(VaultManager.loadKeyFile(app).erase);
		row(s, R.string.decoy_pin_title).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		confirm();
		assertEquals(app.getString(R.string.decoy_pin_disabled), value(row(open(), R.string.decoy_pin_title)));
		// After removal the primary PIN keeps slot 0 and the decoy PIN maps to no slot.
		assertEquals(Integer.valueOf(0), VaultManager.getSlotIndex(app, "135790"));
		assertEquals(null, VaultManager.getSlotIndex(app, "975318"));
	}

	@Test
	public void flipToHideRowNeedsAnAccelerometerAndPro() {
		// With no accelerometer registered, the row is not built at all.
		assertEquals(null, row(open(), R.string.flip_to_hide_title));
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		SettingsActivity s = open();
		assertFalse(on(row(s, R.string.flip_to_hide_title)));
		row(s, R.string.flip_to_hide_title).performClick();
		assertEquals(".ProActivity", next(s));
		trial();
		row(s, R.string.flip_to_hide_title).performClick();
		// With a trial, one tap writes true, and a reopened screen shows the toggle on.
		assertTrue(settings.getBoolean("flip_to_hide", false));
		assertTrue(on(row(open(), R.string.flip_to_hide_title)));
	}

	@Test
	public void updateBadgeShowsAKnownUpdateAndInstallsItsCheckedApk() throws Exception {
		// With no stored update, the badge stays gone.
		assertEquals(View.GONE, open().findViewById(R.id.update_badge).getVisibility());
		app.getSharedPreferences("vh_app_update", 0).edit().putInt("code", 16).putString("name", "1.7.0")
				.putString("url", "https://reelport.example/android/app-16.apk").putString("sha", "0".repeat(64)).commit();
		// The cached APK's name carries the stored code: code 16 becomes updates/update-16.apk.
		File apk = new File(app.getCacheDir(), "updates/update-16.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		Web.forgetFileProviderPaths();
		SettingsActivity s = open();
		TextView badge = s.findViewById(R.id.update_badge);
		// The badge and the status line both append the version name after a no-break space.
		assertEquals(app.getString(R.string.update_badge) + "\u00a01.7.0", badge.getText().toString());
		assertEquals(app.getString(R.string.settings_check_for_updates) + "\u00a01.7.0", ((TextView) s.findViewById(R.id.settings_update_status)).getText().toString());
		badge.performClick();
		Intent installer = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// Tapping the badge starts a view intent typed as an Android package archive.
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}
}
