/*
 * Holds two unrelated helpers: a device-bound vault key and a problem-report link. getVaultKey
 * reads the AES key stored under vh_vault_device in the Android Keystore and can create it as a
 * 256-bit GCM key without padding. buildReportUrl packs the page, an optional trimmed message, the
 * version and the platform into a fragment query. openReportPage extends the app-lock grace period
 * and opens that link with a VIEW intent. It returns false instead of throwing when starting the
 * activity fails.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;

import app.refs.Intrinsics;

import app.text.StringUtils;
import app.text.StringUtils2;

import app.collections.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class DeviceKeys {
    public static final DeviceKeys instance = new DeviceKeys();

    /**
     * URLEncoder uses form encoding, which writes spaces as "+". Replacing them gives "a%20b" for
     * "a b", the usual URI-component form.
     */
    public static String encodeUriComponent(String value) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(value, "UTF-8");
        Intrinsics.checkNotNullExpressionValue("encode(...)", encoded);
        return StringUtils2.replace(encoded, "+", "%20");
    }

    public static SecretKey getVaultKey(boolean create) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with a null parameter, before entries can be
            // read.
            ks.load(null);
            Key existing = ks.getKey("vh_vault_device", null);
            SecretKey secretKey = null;
            if (existing instanceof SecretKey) {
                secretKey = (SecretKey) existing;
            }
            // An existing entry that is not a SecretKey counts as absent. When create is false,
            // the method returns null instead of generating a key.
            if (secretKey != null) return secretKey;
            if (!create) return null;
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 combines encrypt (1) and decrypt (2).
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    "vh_vault_device", 3)
                    .setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding")
                    .setKeySize(256)
                    .build();
            generator.init(spec);
            return generator.generateKey();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String buildReportUrl(DeviceKeys keys, String page, String message) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter("page", page);
        ArrayList params = new ArrayList();
        if (StringUtils2.startsWith(page, "http://", false) || StringUtils2.startsWith(page, "https://", false)) {
            params.add("u=" + encodeUriComponent(page));
        }
        if (message != null) {
            String trimmed = StringUtils.trim(message).toString();
            if (trimmed != null) {
                // A message that is blank after trimming is dropped. A longer one is cut to its
                // first 300 characters before encoding.
                if (!(trimmed.length() > 0)) {
                    trimmed = null;
                }
                if (trimmed != null) {
                    params.add("e=" + encodeUriComponent(StringUtils.take(trimmed, 300)));
                }
            }
        }
        params.add("v=" + encodeUriComponent("1.6.3"));
        params.add("b=Android");
        // Parameters sit after "#" in the order u, e, v, b, joined by "&". For example, with no
        // usable page or message the fragment is "v=1.6.3&b=Android".
        return "https://reports.example/report#" + CollectionUtils.join(params, "&", null, 62);
    }

    public final boolean openReportPage(Context context, String page, String message) {
        Intrinsics.checkNotNullParameter("page", page);
        boolean opened;
        try {
            // The app-lock grace is extended before another app is opened to show the link.
            AppLockManager.extendGrace();
            context.startActivity(new Intent(
                    "android.intent.action.VIEW", Uri.parse(buildReportUrl(this, page, message))));
            opened = true;
        } catch (Exception ignored) {
            opened = false;
        }
        return opened;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
