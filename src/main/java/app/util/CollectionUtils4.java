package app.util;

import kotlin.collections.MapsKt;

/** Kotlin's mapCapacity under the name the app calls; hands on to kotlin.collections.MapsKt. */
public final class CollectionUtils4 {
    private CollectionUtils4() {
    }

    public static int initialCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
