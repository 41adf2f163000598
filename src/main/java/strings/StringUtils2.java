package strings;

import kotlin.text.StringsKt;

/** Kotlin's startsWith under the name the app calls; hands on to kotlin.text.StringsKt. */
public final class StringUtils2 {
    private StringUtils2() {
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
