package app.util;

import java.io.Reader;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;

/** Kotlin's extension functions under the names the app calls; each hands on to kotlin-stdlib. */
public final class Extensions {
    private Extensions() {
    }

    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
