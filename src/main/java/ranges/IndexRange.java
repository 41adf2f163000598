package ranges;

import kotlin.ranges.IntRange;

/** Kotlin's IntRange under the name the app uses, with its last index as a field. */
public final class IndexRange {
    public final int last;

    public IndexRange(IntRange range) {
        this.last = range.getLast();
    }
}
