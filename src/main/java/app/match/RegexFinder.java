package app.match;

import kotlin.comparisons.ComparisonsKt;

/** Kotlin's compareValues under the name the app calls; hands on to kotlin.comparisons.ComparisonsKt. */
public final class RegexFinder {
    private RegexFinder() {
    }

    public static int compareValues(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
