package app.core;

import static com.quameren.android.support.WebPages.request;
import static com.quameren.android.support.WebPages.requestWith;
import static com.quameren.android.support.WebPages.scriptsOf;
import static com.quameren.android.support.WebPages.serve;
import static com.quameren.android.support.WebPages.tapMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;


import app.vault.FilterEngine;
import app.vault.NetworkRule;
import org.json.JSONObject;
import com.quameren.android.ProActivity;
import com.quameren.android.R;
import com.quameren.android.WebActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
	static final Map<String, String> SITE = Map.of(
			"/", "<html><head><script src=\"https://securepubads.g.doubleclick.net/tag/js/gpt.js\"></script><script src=\"/app.js\"></script></head><body>clips</body></html>",
			"/app.js", "document.title = 'clips';");

	/** Opens the page in the browser with blocking on, as a link from another app would, once the list is loaded. */
	static WebActivity open(String page, boolean trial, int tier) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("vh_settings", 0).edit().putBoolean("ad_on", true).putInt("ad_tier", tier).commit();
		if (trial) app.getSharedPreferences("vh_pro", 0).edit().putLong("trial_start", System.currentTimeMillis()).commit();
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
		assertTrue(FilterEngine.primaryLoaded.await(10, TimeUnit.SECONDS));
		if (trial) assertTrue(FilterEngine.secondaryLoaded.await(10, TimeUnit.SECONDS));
		WebViewClient client = shadowOf(web.webView).getWebViewClient();
		assertNull(client.shouldInterceptRequest(web.webView, request(page, true, false, null, null)));
		client.onPageStarted(web.webView, page, null);
		return web;
	}

	static WebResourceResponse load(WebActivity web, String url, String page) {
		return shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView, request(url, false, false, page, "script"));
	}

	static Dialog siteDialog(WebActivity web) {
		web.findViewById(R.id.addTabButton).performClick();
		tapMenuItem(102);
		return ShadowDialog.getLatestDialog();
	}

	static void pickLevel(Dialog dialog, int level) {
		RadioGroup group = dialog.findViewById(R.id.radio_quality);
		group.findViewWithTag(level).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listedAdHostIsAnsweredAndPlainScriptLoads() throws Exception {
		String page = serve(SITE) + "/";
		WebActivity web = open(page, false, 2);
		List<String> scripts = scriptsOf(page);
		WebResourceResponse ad = load(web, scripts.get(0), page);
		assertEquals(404, ad.getStatusCode());
		assertNull(load(web, scripts.get(1), page));
		assertEquals(1, web.blockedCount.get());
	}

	@Test
	public void siteLevelFromDialogTurnsBlockingOffForThatSite() throws Exception {
		String page = serve(SITE) + "/";
		WebActivity web = open(page, false, 2);
		String ad = scriptsOf(page).get(0);
		assertNotNull(load(web, ad, page));
		Dialog dialog = siteDialog(web);
		assertTrue(((TextView) dialog.findViewById(R.id.quality_summary)).getText().toString().startsWith("1 blocked"));
		pickLevel(dialog, 0);
		assertEquals(1, shadowOf(web.webView).getReloadInvocations());
		assertNull(load(web, ad, page));
		// levels above 2 need access: the Pro screen opens instead
		pickLevel(siteDialog(web), 4);
		assertEquals(ProActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, web.siteLevel);
	}

	@Test
	public void blockedRequestsGetFittingAnswers() throws Exception {
		String page = serve(SITE) + "/";
		WebActivity web = open(page, false, 2);
		WebResourceResponse json = load(web, "https://ads.doubleclick.net/config.json", page);
		assertEquals("application/json", json.getMimeType());
		assertEquals("{}", new String(json.getData().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> cors = Map.of("Origin", "http://127.0.0.1", "Access-Control-Request-Method", "POST", "Referer", page);
		WebResourceResponse preflight = shadowOf(web.webView).getWebViewClient().shouldInterceptRequest(web.webView,
				requestWith("https://ads.doubleclick.net/bid", false, false, "OPTIONS", cors));
		assertEquals(204, preflight.getStatusCode());
		assertEquals("http://127.0.0.1", preflight.getResponseHeaders().get("Access-Control-Allow-Origin"));
		assertEquals(1, web.blockedCount.get());
		// a redirect rule names its noop/ body (such rule lines can't load: FilterEngine's delimiter list is blank)
		NetworkRule toNoop = new NetworkRule(0, false, new String[]{"gpt.js"}, null, 0xFFFF, 0, false, false, null, null, null, null, "noop.js", 0);
		FilterEngine.primaryRules.redirectRules.genericRules.add(toNoop);
		try {
			WebResourceResponse body = load(web, scriptsOf(page).get(0), page);
			assertEquals("application/javascript", body.getMimeType());
			assertEquals(new String(web.getAssets().open("noop/noop.js").readAllBytes(), StandardCharsets.UTF_8),
					new String(body.getData().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			FilterEngine.primaryRules.redirectRules.genericRules.remove(toNoop);
		}
	}

	/** What adblock.js sends over vhAds and gets back (Robolectric's WebView lacks WEB_MESSAGE_LISTENER, so the answer is asked directly). */
	@Test
	public void cosmeticFiltersForThePageHost() throws Exception {
		String page = serve(SITE) + "/";
		WebActivity web = open(page, true, 4);
		String css = web.getCosmeticFilters("{\"t\":\"css\",\"h\":\"127.0.0.1\"}", false);
		assertTrue(css, new JSONObject(css).getString("css").contains(".adsbygoogle{display:none!important}"));
		String keys = web.getCosmeticFilters("{\"t\":\"k\",\"h\":\"127.0.0.1\",\"k\":[\".ad-unit\",\".story\"]}", false);
		assertEquals(".ad-unit{display:none!important}\n", new JSONObject(keys).getString("css"));
	}

	@Test
	public void secondListFromLevelThreeWithAccess() throws Exception {
		String page = serve(SITE) + "/";
		WebActivity web = open(page, true, 3);
		assertNotNull(load(web, "https://cdn.adskeeper.com/a.js", page));
		pickLevel(siteDialog(web), 2);
		assertNull(load(web, "https://cdn.adskeeper.com/a.js", page));
		pickLevel(siteDialog(web), 4);
		assertNull(shadowOf(web).getNextStartedActivity());
		assertEquals(4, web.siteLevel);
	}

	@Test
	public void sameSiteFollowsPublicSuffixRules() throws Exception {
		assertEquals("example.co.uk", FilterEngine.getEffectiveDomain("a.shop.example.co.uk"));
		String page = serve(SITE) + "/";
		WebActivity web = open(page, false, 2);
		// a tracker host is blocked only as a third party
		assertNotNull(load(web, "https://ssl.google-analytics.com/ga.js", page));
		WebActivity own = open("https://www.google-analytics.com/", false, 2);
		assertNull(load(own, "https://ssl.google-analytics.com/ga.js", "https://www.google-analytics.com/"));
		// a site's own level covers the whole registrable domain
		WebActivity shop = open("https://www.shop.example.co.uk/", false, 2);
		pickLevel(siteDialog(shop), 0);
		assertEquals(0, shop.siteLevel);
		assertEquals(0, shop.getSiteLevel("news.example.co.uk"));
	}
}
