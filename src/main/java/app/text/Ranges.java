/*
 * Forwards to Kotlin's single-element setOf, giving a read-only raw Set whose add throws
 * UnsupportedOperationException.
 */
package app.text;

import java.util.Set;
import kotlin.collections.SetsKt;

/** Kotlin's setOf under the name the app calls; hands on to kotlin.collections.SetsKt. */
public final class Ranges {
    private Ranges() {
    }

    public static Set of(Object element) {
        return SetsKt.setOf(element);
    }
}
