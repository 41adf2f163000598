package ui.coroutine;

import java.util.Iterator;
import kotlin.jvm.internal.ArrayIteratorKt;

/** Kotlin's array iterator under the name the app uses; hands on to kotlin.jvm.internal.ArrayIteratorKt. */
public final class ArrayIterator implements Iterator {
    private final Iterator iterator;

    public ArrayIterator(Object[] array) {
        this.iterator = ArrayIteratorKt.iterator(array);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
