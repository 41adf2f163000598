package collections;

import java.util.Set;
import kotlin.collections.SetsKt;

/** Kotlin's empty set under the name the app uses. */
public final class EmptyCollections {
    public static final Set INSTANCE = SetsKt.emptySet();

    private EmptyCollections() {
    }
}
