/*
 * Decides whether a licence is in force, from a signed token kept in the vh_pro preferences or
 * else from a three-day trial. A token is two base64url parts, a JSON payload and a raw ECDSA
 * signature. verifyToken checks the signature against a lazily built list of public keys, then
 * reads plan, email and expiry from the payload. activate stores a token only once it verifies and
 * is unexpired, and currentLicense re-verifies the stored token, keeping the last result in
 * cachedToken. post sends JSON over HTTP and returns the status code with the body text.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import app.collections.ByteArrays;
import kotlin.io.CloseableKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.refs.Intrinsics;
import kotlin.text.Charsets;
import app.text.StringUtils;
import app.vault.HttpClient;
import com.quameren.android.ProActivity;

import java.nio.charset.Charset;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class LicenseManager {
    /**
     * The last token string read from preferences, paired with its verification result, which may
     * be null. It is reused while the stored token string is unchanged.
     */
    public static volatile Pair cachedToken;
    public static final LicenseManager INSTANCE = new LicenseManager();
    public static final MediaType JSON_MEDIA_TYPE;
    /**
     * Its lazy value is used as the list of trusted PublicKeys for token signatures.
     */
    public static final Lazy HTTP_CLIENT;

    static {
        JSON_MEDIA_TYPE = MediaType.get("application/json");
        VaultKey valueFactory = new VaultKey(1);
        HTTP_CLIENT = LazyKt.lazy(valueFactory);
    }

    public static boolean isNotExpired(LicenseManager licenseManager, Licence licence) {
        long now = System.currentTimeMillis();
        licenseManager.getClass();
        // expiry is in seconds and the clock in milliseconds, hence the factor 1000. An expiry of
        // 0 or less never expires.
        return licence.expiry <= 0 || now < licence.expiry * 1000;
    }

    // Converts a raw 64-byte r||s signature into a DER sequence of two integers
    public static byte[] toDer(byte[] raw) {
        // Any other length makes toDer return null, which rejects the token.
        if (raw.length != 64) {
            return null;
        }
        byte[] r = trimInteger(ByteArrays.copyRange(raw, 0, 32));
        byte[] s = trimInteger(ByteArrays.copyRange(raw, 32, 64));
        byte[] sequence = ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(new byte[]{2, (byte) r.length}, r), new byte[]{2, (byte) s.length}), s);
        // Each integer is at most 33 bytes, so the sequence is at most 70 bytes and every length
        // fits in one byte. For example, an r whose first byte is 0x80 becomes 33 bytes with a
        // leading 0.
        return ByteArrays.concat(new byte[]{48, (byte) sequence.length}, sequence);
    }

    // Drops leading zero bytes and prefixes one zero byte if the value would read as negative
    public static final byte[] trimInteger(byte[] bytes) {
        int start = 0;
        // At least one byte is always kept, so an all-zero input becomes a single 0.
        while (start < bytes.length - 1 && bytes[start] == 0) {
            start++;
        }
        byte[] trimmed = ByteArrays.copyRange(bytes, start, bytes.length);
        return trimmed[0] < 0 ? ByteArrays.concat(new byte[]{0}, trimmed) : trimmed;
    }

    public static void openTestLink(Context context, String str) {
        try {
            // Failure to start the activity, such as having no browser, is logged rather than
            // thrown.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://quillbox.example/go?e=app-beta&r=app&m=".concat(str))).addCategory("android.intent.category.BROWSABLE"));
        } catch (Exception unused) {
            Log.w("Quillbox", "no browser for the test link");
        }
    }

    public static Pair post(String path, JSONObject jSONObject) throws java.io.IOException {
        OkHttpClient client = HttpClient.client;
        Request.Builder builder = new Request.Builder();
        builder.url("https://quillbox.example".concat(path));
        builder.header("User-Agent", "Quillbox-Android/1.6.3");
        String json = jSONObject.toString();
        Intrinsics.checkExpression("toString(...)", json);
        Charset charset = Charsets.UTF_8;
        MediaType contentType = JSON_MEDIA_TYPE;
        if (contentType != null) {
            Charset declared = contentType.charset(null);
            if (declared == null) {
                // A media type without a charset gets '; charset=utf-8' appended, and the body is
                // encoded as UTF-8. A declared charset is used for the body instead.
                String withCharset = contentType + "; charset=utf-8";
                Intrinsics.checkParameter("<this>", withCharset);
                contentType = null;
                try {
                    contentType = MediaType.get(withCharset);
                } catch (IllegalArgumentException e) {
                }
            } else {
                charset = declared;
            }
        }
        byte[] bytes = json.getBytes(charset);
        Intrinsics.checkExpression("this as java.lang.String).getBytes(charset)", bytes);
        int length = bytes.length;
        builder.method("POST", RequestBody.create(bytes, contentType));
        Request request = builder.build();
        // The call runs synchronously on the calling thread and can throw IOException.
        Response response = client.newCall(request).execute();
        Pair result;
        // The response is closed on both paths: by closeFinally when reading fails, and below
        // otherwise.
        try {
            Integer code = response.code();
            ResponseBody content = response.body();
            String text = content != null ? content.string() : "";
            // Pairs the HTTP status code with the body text, which is empty when there is no body.
            result = new Pair(code, text);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(response, e);
            }
        }
        response.close();
        return result;
    }

    public static Licence verifyToken(LicenseManager licenseManager, String str) {
        licenseManager.getClass();
        List list = (List) HTTP_CLIENT.getValue();
        Intrinsics.checkParameter("trusted", list);
        List parts = StringUtils.split(StringUtils.trim(str).toString(), new String[]{"."});
        Licence licence = null;
        // Anything other than exactly two parts, or an empty part as in 'abc.', yields null.
        if (parts.size() == 2) {
            if (!parts.isEmpty()) {
                Iterator it = parts.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (((String) it.next()).length() == 0) {
                        return licence;
                    }
                }
            }
            byte[] payload;
            byte[] der;
            try {
                // Malformed base64 in either part raises IllegalArgumentException, which yields
                // null.
                Base64.Decoder urlDecoder = Base64.getUrlDecoder();
                payload = urlDecoder.decode((String) parts.get(0));
                byte[] rawSignature = Base64.getUrlDecoder().decode((String) parts.get(1));
                Intrinsics.checkExpression("decode(...)", rawSignature);
                der = toDer(rawSignature);
                if (der == null) {
                    return licence;
                }
            } catch (IllegalArgumentException e) {
                return licence;
            }
            // The token is accepted if any trusted key verifies its signature
            boolean verified = false;
            if (!list.isEmpty()) {
                Iterator keys = list.iterator();
                while (keys.hasNext()) {
                    PublicKey publicKey = (PublicKey) keys.next();
                    try {
                        // A key that throws during verification is skipped and the next one is
                        // tried.
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initVerify(publicKey);
                        signature.update(payload);
                        if (signature.verify(der)) {
                            verified = true;
                            break;
                        }
                    } catch (Exception unused) {
                    }
                }
            }
            if (verified) {
                JSONObject jSONObject;
                try {
                    // Invalid JSON in a verified payload also yields null.
                    jSONObject = new JSONObject(new String(payload, Charsets.UTF_8));
                } catch (Exception e) {
                    return licence;
                }
                String plan = jSONObject.optString("plan");
                // A missing or empty plan defaults to 'pro'. A missing exp becomes 0, which never
                // expires.
                String planName = plan.length() == 0 ? "pro" : plan;
                String email = jSONObject.optString("email");
                Intrinsics.checkExpression("optString(...)", email);
                long expiry = jSONObject.optLong("exp", 0L);
                licence = new Licence(planName, email, expiry);
            }
        }
        return licence;
    }

    public static void showUpgrade(Context context, String str) {
        startProActivity(context, str);
    }

    /** A stored licence that was bought (a trial is not). */
    public static boolean isPurchased(Context ctx) {
        Licence licence = currentLicense(ctx);
        return licence != null && !"trial".equals(licence.plan);
    }

    public static void startProActivity(Context context, String str) {
        Intrinsics.checkParameter("ctx", context);
        context.startActivity(new Intent(context, ProActivity.class).putExtra("from", str));
    }

    public static boolean hasTrialStarted(Context context) {
        // Only the key's presence is checked, so an elapsed trial still counts as started.
        return context.getSharedPreferences("vh_pro", 0).contains("trial_start");
    }

    public final LicenseState activate(Context ctx, String token) {
        Intrinsics.checkParameter("ctx", ctx);
        Licence licence = verifyToken(this, token);
        if (licence == null) {
            return LicenseState.INVALID;
        }
        if (!isNotExpired(this, licence)) {
            return LicenseState.EXPIRED;
        }
        // The trimmed token is stored, which is what currentLicense will later read and verify.
        ctx.getSharedPreferences("vh_pro", 0).edit().putString("token", StringUtils.trim(token).toString()).apply();
        return LicenseState.ACTIVE;
    }

    public static Licence currentLicense(Context ctx) {
        Licence tokenLicence;
        Intrinsics.checkParameter("ctx", ctx);
        String string = ctx.getSharedPreferences("vh_pro", 0).getString("token", null);
        Licence licence = null;
        if (string != null) {
            Pair siteCookies = cachedToken;
            // The cache key is the exact stored string, so a changed token always forces a fresh
            // verification.
            if (siteCookies != null && Intrinsics.areEqual(siteCookies.getFirst(), string)) {
                tokenLicence = (Licence) siteCookies.getSecond();
            } else {
                tokenLicence = verifyToken(INSTANCE, string);
                cachedToken = new Pair(string, tokenLicence);
            }
            if (tokenLicence != null && isNotExpired(INSTANCE, tokenLicence)) {
                licence = tokenLicence;
            }
        }
        if (licence != null) {
            return licence;
        }
        // Without a valid token, a trial runs for three days from trial_start
        long trialStart = ctx.getSharedPreferences("vh_pro", 0).getLong("trial_start", 0L);
        long now = System.currentTimeMillis();
        // No trial is given when none has started, or when trial_start lies in the future.
        if (trialStart <= 0 || now < trialStart) {
            return null;
        }
        // For example, trial_start 1,000,000 ms gives an end of 260,200,000 ms and a trial licence
        // with expiry 260,200 s.
        long trialEnd = trialStart + 259200000;
        if (now < trialEnd) {
            return new Licence("trial", "", trialEnd / 1000);
        }
        return licence;
    }

    public static boolean hasAccess(Context ctx) {
        Intrinsics.checkParameter("ctx", ctx);
        // True for an unexpired verified token or a running trial.
        return currentLicense(ctx) != null;
    }
}
