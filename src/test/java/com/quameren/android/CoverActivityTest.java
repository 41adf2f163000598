/*
 * Tests the calculator cover. Settings switches the enabled launcher activity between
 * BrowserActivity and CalculatorEntry. CoverActivity restores the browser entry when the disguise
 * setting is off. The keypad computes results. Entering the vault PIN opens the vault and starts
 * WebActivity. setUp installs the keystore provider before any vault call, and launcherEntry
 * asserts that exactly one launcher activity is enabled at each check.
 */
package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppLockManager;
import app.core.VaultManager;

import com.quameren.android.support.Web;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calculator disguise: switched on in Settings, started from the launcher, a working calculator that opens for the PIN. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {
	static final String PIN = "135790";
	Application app;
	PackageManager pm;
	ComponentName browser, calc;

	@Before
	public void setUp() {
		// Installed before VaultManager runs so vault key operations have a keystore under
		// Robolectric.
		stubs.AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		pm = app.getPackageManager();
		browser = new ComponentName(app, PKG + ".BrowserActivity");
		calc = new ComponentName(app, PKG + ".CalculatorEntry");
	}

	static final String PKG = "com.quameren.android";

	/** The launcher's entry for this package, as the home screen resolves it. */
	ComponentName launcherEntry() {
		List<ResolveInfo> found = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), 0);
		// Exactly one match means the browser and calculator entries are never enabled together.
		assertEquals(1, found.size());
		ActivityInfo info = found.get(0).activityInfo;
		return new ComponentName(PKG, info.name);
	}

	CoverActivity startCover() {
		CoverActivity a = Robolectric.buildActivity(CoverActivity.class, new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, CoverActivity.class))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static View rowTitled(ViewGroup group, String title) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View row = group.getChildAt(i);
			// Rows are matched by the text of their R.id.title view. A missing row throws
			// AssertionError naming the title.
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
		}
		throw new AssertionError("no row " + title);
	}

	String press(CoverActivity a, String keys) {
		for (char c : keys.toCharArray()) {
			int id;
			switch (c) {
				case '+': id = R.id.calc_add; break;
				case '-': id = R.id.calc_subtract; break;
				case '*': id = R.id.calc_multiply; break;
				case '/': id = R.id.calc_divide; break;
				case '.': id = R.id.calc_dot; break;
				case 'C': id = R.id.calc_clear; break;
				case '<': id = R.id.calc_del; break;
				case '%': id = R.id.calc_equals; break;
				case '=': id = R.id.calc_backspace; break;
				// Digit keys resolve by name to the ids calc_0 through calc_9.
				default: id = app.getResources().getIdentifier("calc_" + c, "id", PKG);
			}
			a.findViewById(id).performClick();
		}
		// Returns the valueView text after all presses, so an empty key string just reads the
		// current display.
		return ((TextView) a.findViewById(R.id.valueView)).getText().toString();
	}

	@Test
	public void settingsSwitchesTheLauncherEntryAndBack() {
		assertEquals(browser, launcherEntry());
		assertFalse(VaultManager.createVault(app, PIN).isEmpty());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Without Pro access the first tap opens ProActivity instead of changing anything.
		rowTitled(s.security, app.getString(R.string.disguise_title)).performClick();
		// a Pro row: refused without access, to the Pro screen; the app's own trial opens it
		assertEquals(ProActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// The trial button grants access; buildRows then rebuilds the rows so the next tap sees
		// it.
		Robolectric.buildActivity(ProActivity.class).setup().get().findViewById(R.id.pro_trial_button).performClick();
		s.buildRows();
		rowTitled(s.security, app.getString(R.string.disguise_title)).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming enables CalculatorEntry, disables BrowserActivity, closes the vault and shows
		// a toast.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calc));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(browser));
		assertEquals(calc, launcherEntry());
		assertFalse(VaultManager.isOpen());
		assertEquals(app.getString(2131886186), ShadowToast.getTextOfLatestToast());

		// A second tap turns the disguise off without a dialog and swaps the two entries back.
		rowTitled(s.security, app.getString(R.string.disguise_title)).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(browser));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calc));
		assertEquals(browser, launcherEntry());
	}

	@Test
	public void coverWithTheDisguiseOffRestoresTheBrowserEntry() {
		// The components are set as if disguised while the disguise setting is left unset, so
		// starting the cover finishes it, shows a toast and re-enables the browser entry.
		pm.setComponentEnabledSetting(browser, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		pm.setComponentEnabledSetting(calc, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		assertTrue(startCover().isFinishing());
		assertEquals(app.getString(2131886184), ShadowToast.getTextOfLatestToast());
		assertEquals(browser, launcherEntry());
	}

	@Test
	public void calculatorKeysCompute() {
		// The disguise setting is on so the cover stays open as a calculator.
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("disguise", true).commit();
		CoverActivity a = startCover();
		assertEquals("0", press(a, ""));
		assertEquals("15", press(a, "12+3="));
		// The expression line keeps the operands "12+3" while the value line shows the result.
		assertEquals("12+3", ((TextView) a.findViewById(R.id.exprView)).getText().toString());
		assertEquals("153", press(a, "C153"));
		// calc_del removes the last digit, so 153 becomes 15.
		assertEquals("15", press(a, "<"));
		assertEquals("5", press(a, "=<5"));
		assertEquals("4.5", press(a, "*9/10="));
		assertEquals("12.5", press(a, "C50%*25="));
		assertEquals("1.1", press(a, "C1.1.="));
		// A second operator replaces the first, and the display shows the minus sign as U+2212.
		assertEquals("7−", press(a, "C7+-"));
		assertEquals("3333333333333333", press(a, "C10000000000000000/3="));
		// A 16-digit quotient is shown in full, while the 18-digit one switches to exponent form.
		assertEquals("3.333333333E+17", press(a, "C1000000000000000000/3="));
		// Division by zero shows the calc_error string rather than a number.
		assertEquals(app.getString(R.string.calc_error), press(a, "C7/0="));
	}

	@Test
	public void thePinOpensTheBrowserAndOtherNumbersStayNumbers() throws Exception {
		assertFalse(VaultManager.createVault(app, PIN).isEmpty());
		// Locking first means the PIN has to open the vault itself.
		AppLockManager.lockNow();
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("disguise", true).commit();
		CoverActivity a = startCover();
		// A six-digit number that is not the PIN stays a number: after 1.5 s the activity is still
		// running and nothing has been started.
		assertEquals("246802", press(a, "246802="));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(PIN, press(a, "C" + PIN + "="));
		// Polls for up to 20 s because opening the vault with the PIN finishes asynchronously.
		Web.until(20000, a::isFinishing);
		assertTrue(VaultManager.isOpen());
		assertEquals(WebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
