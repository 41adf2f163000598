/*
 * Static forwarders to CollectionsKt. listOf turns an array into a list. indices wraps the
 * collection's index range in an IndexRange; for example, size 3 gives 0 to 2.
 */
package collect;

import java.util.Collection;
import java.util.List;
import kotlin.collections.CollectionsKt;
import ranges.IndexRange;

/** Kotlin's collection functions under the names the app calls; each hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils2 {
    private CollectionUtils2() {
    }

    public static List listOf(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static IndexRange indices(Collection collection) {
        return new IndexRange(CollectionsKt.getIndices(collection));
    }
}
