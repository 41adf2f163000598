/*
 * Forwards to Kotlin's removePrefix, so the string comes back unchanged when it does not start
 * with prefix.
 */
package app.text;

import kotlin.text.StringsKt;

/** Kotlin's removePrefix under the name the app calls; hands on to kotlin.text.StringsKt. */
public final class StringExt {
    private StringExt() {
    }

    public static String stripPrefix(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }
}
