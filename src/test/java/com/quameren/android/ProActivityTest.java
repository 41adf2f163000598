/*
 * Exercises the Pro screen and LicenseManager. ProActivity is opened from various intents, a trial
 * is started and saved in the vh_pro preferences, and the shop intent is built. Codes are claimed
 * against a local HTTP server set up by stubs, made-up and foreign-signed tokens are refused, and
 * a stored token is removed. The vh_pro preferences are the shared record of what was saved. A
 * server started by startLicenceServer is stopped in tearDown. Claims run off the main thread, so
 * claim() waits for the activity's claiming flag to clear before it reads statusView.
 */
package com.quameren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.Licence;
import app.core.LicenseManager;
import app.core.LicenseState;

import com.quameren.android.support.Web;
import com.sun.net.httpserver.HttpServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Pro screen: trial once, buy, claim a code (the stand-in refuses), tokens and links, recovery, removal. */
@RunWith(RobolectricTestRunner.class)
public class ProActivityTest {
	Application app;
	SharedPreferences pro;
	/**
	 * Stays null unless a test calls startLicenceServer; with no server, a claim gets the offline
	 * message.
	 */
	HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pro = app.getSharedPreferences("vh_pro", 0);
	}

	@After
	public void tearDown() {
		// Not every test starts a server, hence the null check; stop(0) shuts it down without
		// waiting.
		if (server != null) server.stop(0);
	}

	void startLicenceServer() throws Exception {
		server = stubs.StubHttps.start();
		stubs.LicenceServer.install(server);
	}

	ProActivity open(Intent intent) {
		// buildActivity needs an explicit component, setup() runs create through resume, and
		// idling the main looper runs any work that onCreate posted before the views are read.
		ProActivity a = Robolectric.buildActivity(ProActivity.class, intent.setComponent(new ComponentName(app, ProActivity.class))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static String text(ProActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the code, taps Activate and waits for the claim thread's answer. */
	String claim(ProActivity a, String code) throws Exception {
		a.codeInput.setText(code);
		a.findViewById(R.id.pro_activate_button).performClick();
		// The claiming flag goes back to false once the claim thread has answered, and reading the
		// status earlier would see the old text.
		Web.until(20000, () -> !a.claiming);
		return a.statusView.getText().toString();
	}

	@Test
	public void trialStartsOnceAndShowsItsEnd() {
		// The "from" extra set here later shows up as the source parameter of the shop link.
		ProActivity a = open(new Intent().putExtra("from", "settings"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pro_trial_card).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pro_trial_status).getVisibility());
		assertFalse(LicenseManager.hasAccess(a));
		a.findViewById(R.id.pro_trial_button).performClick();
		// trial_start is in milliseconds, because it feeds new Date(...) below.
		long start = pro.getLong("trial_start", 0);
		assertTrue(LicenseManager.hasAccess(a));
		assertEquals("trial", LicenseManager.currentLicense(a).plan);
		assertEquals(View.GONE, a.findViewById(R.id.pro_trial_card).getVisibility());
		// The expected end is start plus three days, cut to whole seconds. For example, 1000123456
		// plus 259200000 gives 1259323456, and /1000*1000 turns that into 1259323000, which is
		// formatted with the locale's best month, day, hour and minute pattern.
		String end = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdjmm"), Locale.getDefault())
				.format(new Date((start + 259200000L) / 1000 * 1000));
		assertEquals(app.getString(R.string.pro_trial_until, end), text(a, R.id.pro_trial_status));
		// A second tap must not restart the trial, so trial_start keeps its first value.
		a.findViewById(R.id.pro_trial_button).performClick();
		assertEquals(start, pro.getLong("trial_start", 0));
		// three days later (the app's own trial, moved back): no access, and no second trial
		pro.edit().putLong("trial_start", start - 259200000L).commit();
		assertFalse(LicenseManager.hasAccess(a));
		// A fresh activity reads the ended trial from the preferences, shows the ended text and
		// hides the trial card.
		ProActivity b = open(new Intent());
		assertEquals(app.getString(R.string.pro_trial_ended), text(b, R.id.pro_trial_status));
		assertEquals(View.GONE, b.findViewById(R.id.pro_trial_card).getVisibility());
		// Tapping the hidden button still gives no access, so a trial cannot be started twice.
		b.findViewById(R.id.pro_trial_button).performClick();
		assertFalse(LicenseManager.hasAccess(b));
	}

	@Test
	public void buyOpensTheShopLink() {
		ProActivity a = open(new Intent().putExtra("from", "settings"));
		a.findViewById(R.id.pro_buy).performClick();
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		// The link ends with the source taken from the "from" extra; CATEGORY_BROWSABLE is checked
		// on the next line.
		assertEquals("https://foldwise.example/go?e=app-pro&r=app&m=settings", shop.getDataString());
		assertTrue(shop.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void aClaimedCodeIsRefusedWithTheServersAnswer() throws Exception {
		ProActivity a = open(new Intent());
		a.codeInput.setText("12345");
		// A five-digit code is refused before any claim starts, so claiming stays false.
		a.findViewById(R.id.pro_activate_button).performClick();
		assertFalse(a.claiming);
		// A six-digit code with a space is accepted, and without a server the claim reports
		// offline.
		assertEquals(app.getString(R.string.claim_offline), claim(a, "123 456"));
		startLicenceServer();
		assertEquals(app.getString(R.string.claim_code_expired), claim(a, "123 456"));
		// refuseClaimsWith sets the server's status code: 429 maps to the too-many message, and
		// 503 maps to the offline message again.
		stubs.LicenceServer.refuseClaimsWith(429);
		assertEquals(app.getString(R.string.claim_too_many), claim(a, "123456"));
		stubs.LicenceServer.refuseClaimsWith(503);
		assertEquals(app.getString(R.string.claim_offline), claim(a, "123456"));
		// After every refusal the activate button is enabled again so the user can retry, and no
		// access is granted.
		assertTrue(a.activateButton.isEnabled());
		assertFalse(LicenseManager.hasAccess(a));
	}

	@Test
	public void anActivationLinkClaimsItsCode() throws Exception {
		startLicenceServer();
		// The link's code "12-34 56" is cut down to its six digits, and the claim starts without a
		// tap.
		ProActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/activate?code=12-34 56")));
		assertEquals("123456", a.codeInput.getText().toString());
		Web.until(20000, () -> !a.claiming);
		assertEquals(app.getString(R.string.claim_code_expired), a.statusView.getText().toString());
		// A three-digit code in a link does not start a claim.
		assertFalse(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/activate?code=123"))).claiming);
	}

	@Test
	public void madeUpTokensAreRefused() {
		// 86 characters is the unpadded base64url length of a 64-byte signature, so the token is
		// well formed but signed by nothing valid.
		String madeUp = "eyJwbGFuIjoiYW5kcm9pZCJ9AAAAAAAA." + "A".repeat(86);
		ProActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("quameren://pro?k=" + madeUp)));
		assertEquals(app.getString(R.string.claim_invalid), a.statusView.getText().toString());
		ClipboardManager clip = app.getSystemService(ClipboardManager.class);
		// The paste button finds the token inside surrounding text and reports it as invalid,
		// while text with no token at all gets the separate pro_code_invalid message.
		clip.setPrimaryClip(ClipData.newPlainText("k", "key: " + madeUp));
		a.statusView.setText("");
		a.findViewById(R.id.pro_paste).performClick();
		assertEquals(app.getString(R.string.claim_invalid), a.statusView.getText().toString());
		clip.setPrimaryClip(ClipData.newPlainText("k", "no key here"));
		a.findViewById(R.id.pro_paste).performClick();
		assertEquals(app.getString(R.string.pro_code_invalid), a.statusView.getText().toString());
		// None of the refused tokens was stored.
		assertNull(pro.getString("token", null));
		assertFalse(LicenseManager.hasAccess(a));
	}

	/** A token signed by a key that is not one of the two bundled keys fails the signature check, however well formed. */
	@Test
	public void tokenCheckRules() throws Exception {
		// initialize(256) gives a 256-bit EC key, whose raw signature is two 32-byte halves, 64
		// bytes in all.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair other = gen.generateKeyPair();
		byte[] payload = "{\"plan\":\"android\",\"email\":\"a@b.c\"}".getBytes("UTF-8");
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(other.getPrivate());
		s.update(payload);
		byte[] der = s.sign();
		byte[] raw = rawOf(der);
		// the raw r||s form converts back to a DER signature that verifies
		s.initVerify(other.getPublic());
		s.update(payload);
		// toDer rebuilds a DER signature from the raw r||s bytes that rawOf extracted, and the JCA
		// verifier accepts it.
		assertTrue(s.verify(LicenseManager.toDer(raw)));
		// A 63-byte input is rejected with null.
		assertNull(LicenseManager.toDer(new byte[63]));
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String token = b64.encodeToString(payload) + "." + b64.encodeToString(raw);
		// The signature is valid for the freshly made key but fails against the bundled keys, so
		// verifyToken returns null and activate reports INVALID.
		assertNull(LicenseManager.verifyToken(LicenseManager.INSTANCE, token));
		assertEquals(LicenseState.INVALID, LicenseManager.INSTANCE.activate(app, token));
		// A third dot-separated part and an empty payload part are both refused as INVALID.
		assertEquals(LicenseState.INVALID, LicenseManager.INSTANCE.activate(app, token + "." + "x"));
		assertEquals(LicenseState.INVALID, LicenseManager.INSTANCE.activate(app, "." + b64.encodeToString(raw)));
		// expiry: seconds since the epoch, 0 never ends
		long now = System.currentTimeMillis() / 1000;
		// Sixty seconds in the past counts as expired, sixty seconds ahead does not, and 0 never
		// expires.
		assertFalse(LicenseManager.isNotExpired(LicenseManager.INSTANCE, new Licence("android", "", now - 60)));
		assertTrue(LicenseManager.isNotExpired(LicenseManager.INSTANCE, new Licence("android", "", now + 60)));
		assertTrue(LicenseManager.isNotExpired(LicenseManager.INSTANCE, new Licence("android", "", 0)));
	}

	/**
	 * Splits a DER ECDSA signature, laid out as 0x30, length, 0x02, rLen, r, 0x02, sLen, s, into
	 * 64 raw bytes. Each integer's last min(32, len) bytes are copied right-aligned into its
	 * 32-byte half. So rLen 33 (a leading zero byte) skips one byte, and rLen 31 fills raw[1..32)
	 * and leaves raw[0] zero. This relies on a one-byte sequence length, which P-256 signatures of
	 * at most 72 bytes always have.
	 */
	static byte[] rawOf(byte[] der) {
		byte[] raw = new byte[64];
		int rLen = der[3], sOff = 4 + rLen + 2, sLen = der[4 + rLen + 1];
		System.arraycopy(der, 4 + Math.max(0, rLen - 32), raw, 32 - Math.min(32, rLen), Math.min(32, rLen));
		System.arraycopy(der, sOff + Math.max(0, sLen - 32), raw, 64 - Math.min(32, sLen), Math.min(32, sLen));
		return raw;
	}

	@Test
	public void recoveryByEmailReportsTheRefusal() throws Exception {
		startLicenceServer();
		ProActivity a = open(new Intent());
		a.findViewById(R.id.pro_recover).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText email = findEditText(dialog.getWindow().getDecorView());
		email.setText("buyer@example.org");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The status view becomes visible once the recovery request has been answered.
		Web.until(20000, () -> a.statusView.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(2131886469), a.statusView.getText().toString());
	}

	/**
	 * Walks the view tree depth-first and returns the first EditText in child order, or null if
	 * there is none.
	 */
	static EditText findEditText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void removeDropsTheStoredLicence() {
		// Removal must clear the token key whatever string it holds.
		pro.edit().putString("token", "stored.token").commit();
		ProActivity a = open(new Intent());
		a.findViewById(R.id.pro_use_elsewhere).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets any work posted by the dialog's button run before the preferences are
		// checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(pro.contains("token"));
	}
}
