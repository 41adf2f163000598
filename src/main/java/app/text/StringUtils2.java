/*
 * Three more StringsKt forwarders; contains and replace fix ignoreCase to false, while startsWith
 * lets the caller choose.
 */
package app.text;

import kotlin.text.StringsKt;

/** More of Kotlin's string functions under the names the app calls; each hands on to kotlin.text.StringsKt. */
public final class StringUtils2 {
    private StringUtils2() {
    }

    public static boolean contains(CharSequence s, CharSequence other) {
        return StringsKt.contains(s, other, false);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    /**
     * Replaces every occurrence, matching case exactly.
     */
    public static String replace(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }
}
