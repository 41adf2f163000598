package app.io;

import java.io.Closeable;
import kotlin.io.CloseableKt;

/** Kotlin's Closeable.use finish step under the name the app calls; hands on to kotlin.io.CloseableKt. */
public final class SafeClose {
    private SafeClose() {
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
