package app.util;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin's empty list under the name the app uses. */
public final class EmptyItems {
    public static final List EMPTY = CollectionsKt.emptyList();

    private EmptyItems() {
    }
}
