package app.lists;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin's listOf under the name the app calls; hands on to kotlin.collections.CollectionsKt. */
public final class ListFactory {
    private ListFactory() {
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }
}
