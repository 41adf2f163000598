/*
 * Applies a level chosen for a site: invoke receives the picked level, saves it or clears the
 * site's own entry, then recomputes the activity's siteLevel for the current host and reloads the
 * page. Normally the value goes to the "vh_sites" preferences under keys derived from
 * SitePrefs.hashSite. With leave_no_trace on and license access, it is kept only in
 * SitePrefs.siteLevels.
 */
package app.core;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.quameren.android.WebActivity;

import java.util.HashMap;

import kotlin.jvm.functions.Function1;

import app.refs.Intrinsics;
import app.base.Unit;

public final class SiteSettingsUpdater implements Function1 {

    public final WebActivity activity;

    public final String site;

    public final int value;

    public SiteSettingsUpdater(WebActivity webActivity, String site, int value) {
        this.activity = webActivity;
        this.site = site;
        this.value = value;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        WebActivity webActivity = this.activity;
        String site = this.site;
        int defaultLevel = this.value;
        // obj must be a non-null Integer; the unboxing just below throws on null.
        Integer level = (Integer) obj;
        int selected = level;
        HashMap map = SitePrefs.cache;
        // Choosing the default level removes the site's own setting.
        if (selected == defaultLevel) {
            level = null;
        }
        Intrinsics.checkNotNullParameter("ctx", webActivity);
        // An empty site stores nothing, but the level refresh and reload below still run.
        if (site.length() != 0) {
            if (!webActivity.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) || !LicenseManager.INSTANCE.hasAccess(webActivity)) {
                String siteKey = SitePrefs.hashSite(webActivity, site);
                SharedPreferences.Editor editor = webActivity.getSharedPreferences("vh_sites", 0).edit();
                // The "a" entry is removed whatever level was picked.
                editor.remove("a".concat(siteKey));
                if (level == null) {
                    editor.remove("b".concat(siteKey));
                } else {
                    editor.putInt("b".concat(siteKey), level.intValue());
                }
                editor.apply();
            } else {
                // Leave-no-trace: the setting is only kept in memory.
                HashMap tokenCache = SitePrefs.siteLevels;
                synchronized (tokenCache) {
                    // A cleared setting is kept as -1 in the memory map. Writes are synchronized
                    // on that map.
                    tokenCache.put(site, level != null ? level.intValue() : -1);
                }
            }
        }
        webActivity.levelCache.clear();
        webActivity.siteLevel = webActivity.getSiteLevel(webActivity.currentHost);
        WebView webView = webActivity.webView;
        if (webView != null) {
            webView.reload();
            return Unit.INSTANCE;
        }
        // Without a WebView this throws, after the setting has already been saved.
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }
}
