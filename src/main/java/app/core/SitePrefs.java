/*
 * Stores a private-mode choice per site without keeping site names in plain text. Each site is
 * keyed in the vh_sites preferences as "p" plus the first 24 hex characters of a SHA-256 hash,
 * taken over a stored random salt joined with the lowercased name. isPrivate reads the in-memory
 * cache first, then the per-site flag, and falls back to the save_private setting in vh_settings.
 * clearPrivateSites drops the cache and only the site flags, while clearAll drops both caches and
 * the whole vh_sites file.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.collections.ByteArrays;
import app.refs.NullChecks;
import app.text.StringUtils;
import app.text.StringUtils2;
import app.text.TextEncodings;
import app.vault.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public abstract class SitePrefs {
    /**
     * Maps a site name to its Boolean private flag; isPrivate checks it first, and access is
     * guarded by synchronizing on the map itself.
     */
    public static final HashMap cache = new HashMap();
    public static final HashMap<String, Integer> siteLevels = new HashMap<>();

    public static void clearPrivateSites(Context context) {
        HashMap cache2 = cache;
        synchronized (cache2) {
            cache2.clear();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("vh_sites", 0);
        SharedPreferences.Editor edit2 = sharedPreferences.edit();
        Set keySet = sharedPreferences.getAll().keySet();
        ArrayList arrayList = new ArrayList();
        for (Object string : keySet) {
            Object str = string;
            String str2 = (String) str;
            NullChecks.checkNotNull(str2);
            // Site flags are the keys starting with "p"; the "salt" key does not, so existing
            // hashes stay valid.
            if (StringUtils2.startsWith(str2, "p", false)) {
                arrayList.add(str);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            edit2.remove((String) it.next());
        }
        edit2.apply();
    }

    public static void clearAll(Context context) {
        NullChecks.checkParameter("ctx", context);
        HashMap cache2 = SitePrefs.cache;
        synchronized (cache2) {
            cache2.clear();
        }
        HashMap tokenCache2 = SitePrefs.siteLevels;
        synchronized (tokenCache2) {
            tokenCache2.clear();
        }
        // Clearing the whole file also drops the salt, so the next hashSite call creates a new one
        // and earlier site keys no longer match.
        SharedPreferences.Editor editor = context.getSharedPreferences("vh_sites", 0).edit();
        editor.clear();
        editor.apply();
    }

    public static String hashSite(Context context, String str) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("vh_sites", 0);
            String string2 = sharedPreferences.getString("salt", null);
            // The salt is made from 16 random bytes on first use and saved with apply, so later
            // calls reuse it.
            if (string2 == null) {
                string2 = ByteArrays.toHex(CryptoUtils.randomBytes(16), new ValueMapper(6));
                sharedPreferences.edit().putString("salt", string2).apply();
            }
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            Locale locale = Locale.ROOT;
            String lowerCase = str.toLowerCase(locale);
            NullChecks.checkResult("toLowerCase(...)", lowerCase);
            String salted = string2 + lowerCase;
            byte[] bytes = salted.getBytes(TextEncodings.UTF_8);
            NullChecks.checkResult("getBytes(...)", bytes);
            byte[] digest = instance.digest(bytes);
            SecureRandom instance5 = CryptoUtils.RANDOM;
            NullChecks.checkNotNull(digest);
            // Only the first 24 hex characters, which is 96 bits, of the digest form the key.
            return StringUtils.take(ByteArrays.toHex(digest, new ValueMapper(6)), 24);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static boolean isPrivate(Context ctx, String str) {
        HashMap cache2 = SitePrefs.cache;
        Boolean bool;
        synchronized (cache2) {
            bool = (Boolean) cache2.get(str);
        }
        if (bool != null) {
            return bool.booleanValue();
        }
        SharedPreferences sites = ctx.getSharedPreferences("vh_sites", 0);
        String hexString = "p".concat(hashSite(ctx, str));
        // An empty site name, or one with no stored flag, falls through to the global save_private
        // setting, which is false when unset.
        if (str.length() > 0 && sites.contains(hexString)) {
            return sites.getBoolean(hexString, false);
        }
        return ctx.getSharedPreferences("vh_settings", 0).getBoolean("save_private", false);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
