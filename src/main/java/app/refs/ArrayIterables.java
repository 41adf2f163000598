/*
 * Static wrapper that turns an array into an ArrayIterator.
 */
package app.refs;

import ui.coroutine.ArrayIterator;

/** Kotlin's array iterator (kotlin.jvm.internal.ArrayIteratorKt) under the name the app calls. */
public final class ArrayIterables {
    private ArrayIterables() {
    }

    public static ArrayIterator iterator(Object[] array) {
        return new ArrayIterator(array);
    }
}
