/*
 * Static forwarders to kotlin.text.StringsKt that fix Kotlin's optional arguments to set values,
 * such as case-sensitive matching and no split limit; trimString and truncate are second names for
 * trim and take.
 */
package app.text;

import java.util.List;
import kotlin.text.StringsKt;

/** Kotlin's string functions under the names the app calls; each hands on to kotlin.text.StringsKt. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    public static boolean contains(CharSequence s, char c) {
        return StringsKt.contains(s, c, false);
    }

    /**
     * Splits on CRLF, LF and CR; an empty string gives a list holding one empty string.
     */
    public static List<String> splitLines(CharSequence s) {
        return StringsKt.lines(s);
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static CharSequence trimString(CharSequence s) {
        return StringsKt.trim(s);
    }

    /**
     * Returns the whole string when n exceeds its length; a negative n throws
     * IllegalArgumentException.
     */
    public static String take(String s, int n) {
        return StringsKt.take(s, n);
    }

    public static String truncate(String s, int n) {
        return StringsKt.take(s, n);
    }

    /**
     * Bit 2 of mask drops startIndex and searches from 0, as Kotlin's default argument would; mask
     * 2 with startIndex 5 still finds a char at index 1. Returns -1 when the char is absent.
     */
    public static int indexOfChar(CharSequence s, char c, int startIndex, int mask) {
        return StringsKt.indexOf(s, c, (mask & 2) != 0 ? 0 : startIndex, false);
    }

    /**
     * Passing s as the fallback means a string without the delimiter comes back whole.
     */
    public static String substringBefore(String s, String delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    public static String removePrefix(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }

    /**
     * For "a.b.mp4" with '.' this gives "mp4"; with no delimiter present it gives missing.
     */
    public static String extensionOrDefault(char delimiter, String s, String missing) {
        return StringsKt.substringAfterLast(s, delimiter, missing);
    }

    public static List<String> split(CharSequence s, String[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    public static int lastIndex(CharSequence s) {
        return StringsKt.getLastIndex(s);
    }

    /**
     * Throws NoSuchElementException on an empty sequence.
     */
    public static char last(CharSequence s) {
        return StringsKt.last(s);
    }
}
