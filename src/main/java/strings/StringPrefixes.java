package strings;

import kotlin.text.StringsKt;

/** Kotlin's startsWith/endsWith under the names the app calls; each hands on to kotlin.text.StringsKt. */
public final class StringPrefixes {
    private StringPrefixes() {
    }

    public static boolean endsWith(String s, String suffix) {
        return StringsKt.endsWith(s, suffix, false);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
