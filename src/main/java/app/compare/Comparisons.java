/*
 * compareValues orders null before any non-null value and treats two nulls as equal. Otherwise
 * a.compareTo(b) decides the result.
 */
package app.compare;

import kotlin.comparisons.ComparisonsKt;

/** Kotlin's compareValues under the name the app calls; hands on to kotlin.comparisons.ComparisonsKt. */
public final class Comparisons {
    private Comparisons() {
    }

    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
