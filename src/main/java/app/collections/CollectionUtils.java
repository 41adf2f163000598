/*
 * Forwards list, join, sort and set calls to Kotlin's CollectionsKt. join and joinToString run the
 * same call.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's collection functions under the names the app calls; each hands on to kotlin.collections.CollectionsKt. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Returns null both for an empty list and for a list whose first element is null, so the two
     * cases look alike to the caller.
     */
    public static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static String join(Iterable items, CharSequence separator, Function1 transform, int mask) {
        // The prefix and postfix are empty and the limit is -1, so nothing is cut off. For
        // example, a and b joined with a comma and space give a, b.
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", transform);
    }

    public static String joinToString(Iterable items, CharSequence separator, Function1 transform, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", transform);
    }

    public static List toList(Iterable items) {
        return CollectionsKt.toList(items);
    }

    public static ArrayList plus(Collection items, Iterable elements) {
        // Returns a new list holding items followed by elements; neither input is changed.
        return (ArrayList) CollectionsKt.plus(items, elements);
    }

    public static Object lastOrNull(List list) {
        return CollectionsKt.lastOrNull(list);
    }

    public static List sortedWith(Iterable items, java.util.Comparator comparator) {
        // sortedWith is stable, so elements the comparator calls equal keep their input order.
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static java.util.Set toSet(Iterable items) {
        return CollectionsKt.toSet(items);
    }
}
