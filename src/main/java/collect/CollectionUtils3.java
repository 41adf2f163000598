package collect;

import kotlin.collections.CollectionsKt;

/** Kotlin's collectionSizeOrDefault under the name the app calls; hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils3 {
    private CollectionUtils3() {
    }

    public static int sizeOrDefault(Iterable items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }
}
