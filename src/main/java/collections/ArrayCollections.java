package collections;

import java.util.List;
import kotlin.collections.ArraysKt;

/** Kotlin's array functions under the names the app calls; each hands on to kotlin.collections.ArraysKt. */
public final class ArrayCollections {
    private ArrayCollections() {
    }

    public static List asList(Object[] array) {
        return ArraysKt.asList(array);
    }
}
