package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings rows, by group: each shows its value, stores a change where the app reads it, and Pro rows refuse without access. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	Application app;
	SharedPreferences settings;

	@Before
	public void setUp() {
		stubs.AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("vh_settings", 0);
	}

	SettingsActivity open() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	View row(SettingsActivity s, int title) {
		for (ViewGroup g : new ViewGroup[]{s.saving, s.security}) {
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = g.getChildAt(i);
				if (((TextView) r.findViewById(R.id.title)).getText().toString().equals(app.getString(title))) return r;
			}
		}
		return null;
	}

	static String value(View row) {
		return ((TextView) row.findViewById(R.id.value)).getText().toString();
	}

	String next(SettingsActivity s) {
		Intent i = shadowOf(s).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
	}

	@Test
	public void aboutRowsOpenLicencesBetaReportAndPlan() {
		SettingsActivity s = open();
		s.findViewById(R.id.version_row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String all = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		for (String name : new String[]{"uBlock", "Roboto Mono", "yt-dlp", "QuickJS-NG", "Chaquopy", "Python"}) assertTrue(name, all.contains(name));
		s.findViewById(R.id.contact_row).performClick();
		assertEquals("https://quillbox.example/go?e=app-beta&r=app&m=settings", next(s));
		s.findViewById(R.id.privacy_policy_row).performClick();
		assertEquals("https://reports.example/report#v=1.6.3&b=Android", next(s));
		s.findViewById(R.id.plan_row).performClick();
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
		pick.getListView().performItemClick(null, 2, 2);
		assertEquals(480, settings.getInt("mobile_quality", 0));
		SettingsActivity again = open();
		assertEquals(R.id.q_720, ((RadioGroup) again.findViewById(R.id.rg_quality)).getCheckedRadioButtonId());
		assertEquals("480p", value(row(again, R.string.mobile_quality)));
		row(again, R.string.turbo_download).performClick();
		assertEquals(".ProActivity", next(again));
		assertTrue(settings.getBoolean("turbo", true));
	}

	@Test
	public void blockingRowsToggleAdsAndGateStrongTiers() {
		SettingsActivity s = open();
		assertTrue(row(s, R.string.ad_frequency) != null);
		row(s, R.string.ads_toggle).performClick();
		assertFalse(settings.getBoolean("ad_on", true));
		assertEquals(null, row(s, R.string.ad_frequency));
		row(s, R.string.ads_toggle).performClick();
		assertTrue(settings.getBoolean("ad_on", false));
	}

	@Test
	public void securityRowsWithoutAccessGoToPro() {
		SettingsActivity s = open();
		for (int title : new int[]{R.string.app_lock_title, R.string.disguise_title, R.string.no_recents_title, R.string.biometric_title}) {
			row(s, title).performClick();
			assertEquals(app.getString(title), ".ProActivity", next(s));
		}
		assertFalse(settings.getBoolean("app_lock", false));
		assertFalse(settings.getBoolean("leave_no_trace", false));
		assertEquals(app.getString(2131886266), value(row(s, R.string.lock_after_title)));
	}
}
