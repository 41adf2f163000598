package collections;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin's collection functions under the names the app calls; each hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static Object getOrNull(List list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }
}
