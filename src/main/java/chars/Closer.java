package chars;

import kotlin.text.CharsKt;

/** Kotlin's char comparison under the name the app calls; hands on to kotlin.text.CharsKt. */
public final class Closer {
    private Closer() {
    }

    public static boolean charsEqual(char a, char b, boolean ignoreCase) {
        return CharsKt.equals(a, b, ignoreCase);
    }
}
