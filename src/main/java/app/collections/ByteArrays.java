/*
 * Forwards byte- and int-array calls to Kotlin's ArraysKt. The pairs copyOfRange and copyRange,
 * and joinToString and toHex, run the same code.
 */
package app.collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's byte- and int-array functions under the names the app calls; each hands on to kotlin.collections.ArraysKt. */
public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * Returns a new array with a's bytes followed by b's, e.g. {1, 2} and {3} give {1, 2, 3}.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        return ArraysKt.plus(a, b);
    }

    /**
     * to is exclusive, e.g. 2 to 5 on 8 bytes gives 3 bytes. from greater than to, or to past the
     * end, throws.
     */
    public static byte[] copyOfRange(byte[] a, int from, int to) {
        return ArraysKt.copyOfRange(a, from, to);
    }

    public static byte[] copyRange(byte[] a, int from, int to) {
        return ArraysKt.copyOfRange(a, from, to);
    }

    public static int indexOf(int[] a, int value) {
        return ArraysKt.indexOf(a, value);
    }

    public static String joinToString(byte[] a, Function1<? super Byte, ? extends CharSequence> transform) {
        // No separator, prefix or postfix, and limit -1 means no cut-off, so each byte's text is
        // chained as it is.
        return ArraysKt.joinToString(a, "", "", "", -1, "...", transform);
    }

    public static String toHex(byte[] a, Function1<? super Byte, ? extends CharSequence> transform) {
        return ArraysKt.joinToString(a, "", "", "", -1, "...", transform);
    }
}
