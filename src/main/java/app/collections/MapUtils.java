/*
 * Turns an expected entry count into a HashMap capacity that holds that many entries under the
 * default 0.75 load factor, e.g. 12 gives 17.
 */
package app.collections;

import kotlin.collections.MapsKt;

/** Kotlin's map helpers under the names the app calls; each hands on to kotlin.collections.MapsKt. */
public final class MapUtils {
    private MapUtils() {
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
