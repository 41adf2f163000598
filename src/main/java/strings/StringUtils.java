package strings;

import java.util.List;
import kotlin.text.StringsKt;

/** Kotlin's string functions under the names the app calls; each hands on to kotlin.text.StringsKt. */
public final class StringUtils {
    private StringUtils() {
    }

    public static String trimEnd(String s, char c) {
        return StringsKt.trimEnd(s, new char[]{c});
    }

    public static int indexOfString(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(s, other, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    public static int indexOfChar(CharSequence s, char c, int startIndex, int mask) {
        return StringsKt.indexOf(s, c, (mask & 2) != 0 ? 0 : startIndex, false);
    }

    public static int lastIndexOfChar(CharSequence s, char c, int startIndex, int mask) {
        return StringsKt.lastIndexOf(s, c, (mask & 2) != 0 ? StringsKt.getLastIndex(s) : startIndex, false);
    }

    public static String dropLast(String s, int n) {
        return StringsKt.dropLast(s, n);
    }

    public static String substringAfterDot(String s) {
        return StringsKt.substringAfter(s, '.', s);
    }

    public static int lastIndex(CharSequence s) {
        return StringsKt.getLastIndex(s);
    }

    public static List<String> split(CharSequence s, char[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static String removePrefix(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }
}
