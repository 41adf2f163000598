package resources;

import java.io.Closeable;
import kotlin.io.CloseableKt;

/** Kotlin's Closeable.use finish step under the name the app calls; hands on to kotlin.io.CloseableKt. */
public final class ResourceCloser {
    private ResourceCloser() {
    }

    public static void closeAfter(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
