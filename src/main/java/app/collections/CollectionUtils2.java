/*
 * Forwards list building and the index overflow error to Kotlin's CollectionsKt; toList and listOf
 * make the same call.
 */
package app.collections;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin's collection functions under the names the app calls; each hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils2 {
    private CollectionUtils2() {
    }

    public static void throwIndexOverflow() {
        // Always throws ArithmeticException, so a call never returns normally.
        CollectionsKt.throwIndexOverflow();
    }

    public static List toList(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static List listOf(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
