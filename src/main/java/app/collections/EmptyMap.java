/*
 * Holds one shared read-only empty map; a put on INSTANCE throws UnsupportedOperationException.
 */
package app.collections;

import java.util.Map;
import kotlin.collections.MapsKt;

/** Kotlin's empty map under the name the app uses. */
public final class EmptyMap {
    public static final Map INSTANCE = MapsKt.emptyMap();

    private EmptyMap() {
    }
}
