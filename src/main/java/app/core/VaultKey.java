/*
 * Returns one of several values through Function0, chosen by variant. Variant 0 gives a Handler on
 * the main looper, 1 the list of bundled EC public keys, and 2 a started HandlerThread named
 * "vh-share". Variants 3 and 4 give Boolean.TRUE and Boolean.FALSE, and any other value gives
 * Unit. Variants 3 and up first read HttpClient.INSTANCE, which forces that class to be
 * initialised. Any failure is rethrown as it is.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import app.vault.HttpClient;
import kotlin.jvm.functions.Function0;

public final class VaultKey implements Function0 {
    public final int variant;

    public VaultKey(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.variant) {
                case 0:
                    return new Handler(Looper.getMainLooper());
                case 1:
                    {
                        // Decodes the bundled EC public keys (Base64 X.509 SubjectPublicKeyInfo)
                        Iterable keys = ArraysKt.asList(new String[]{"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEoN5ten1QmmBA2i2PKNl+NJGf+sKvSilaEzkepQfoqyqT5y0FRQ3w0qfCZM++gYlOW1Fvi8wmbepwx76IYv7OzA==",
                                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEN1nia5bf4ud9fwx6VnalJqf/bferk0NqnrouaOqOZqIIpAS1TWZQHP1hB9Mmp/iBbvzKCTTTxNvXhgRsCJK+9w=="});
                        // collectionSizeOrDefault returns the list's size, here 2, as the initial
                        // capacity. The 10 is used only for an Iterable of unknown size.
                        ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keys, 10));
                        for (String spki : (Iterable<String>) keys) {
                            // A string that is not valid Base64 or not a valid EC key makes decode
                            // or generatePublic throw. The whole call then fails instead of
                            // skipping that key.
                            PublicKey key = KeyFactory.getInstance("EC")
                                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spki)));
                            list.add(key);
                        }
                        return list;
                    }
                case 2:
                    {
                        Thread thread = new HandlerThread("vh-share");
                        // The thread is started before it is returned, so callers can get its
                        // Looper.
                        thread.start();
                        return thread;
                    }
                case 3:
                    {
                        HttpClient httpClient = HttpClient.INSTANCE;
                        return Boolean.TRUE;
                    }
                case 4:
                    {
                        HttpClient httpClient = HttpClient.INSTANCE;
                        return Boolean.FALSE;
                    }
                default:
                    {
                        HttpClient httpClient = HttpClient.INSTANCE;
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            // Failures leave invoke unwrapped, so checked exceptions pass through even though
            // Function0 does not declare them.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, and T is erased at runtime, so this throws the original Throwable
        // unchanged. The return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
