/*
 * compare does the same as compareValues: nulls come first, two nulls are equal, and otherwise
 * a.compareTo(b) gives the sign.
 */
package app.compare;

import kotlin.comparisons.ComparisonsKt;

/** Kotlin's compareValues under the name the app calls; hands on to kotlin.comparisons.ComparisonsKt. */
public final class RegexFinder {
    private RegexFinder() {
    }

    public static int compare(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
