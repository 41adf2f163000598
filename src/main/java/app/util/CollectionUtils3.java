package app.util;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin's distinct under the name the app calls; hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils3 {
    private CollectionUtils3() {
    }

    public static List distinct(Iterable items) {
        return CollectionsKt.distinct(items);
    }
}
