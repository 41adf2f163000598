/*
 * Both methods return the size of items when it is a Collection and defaultSize otherwise. For
 * example, a three-element list gives 3, and a plain Iterable with default 10 gives 10.
 */
package app.collections;

import kotlin.collections.CollectionsKt;

/** Kotlin's collectionSizeOrDefault under the names the app calls; hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils3 {
    private CollectionUtils3() {
    }

    public static int sizeOrDefault(Iterable items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }

    public static int collectionSizeOrDefault(Iterable items, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(items, defaultSize);
    }
}
