/*
 * Adapts a java.util.Iterator to the Cursor interface: advance() moves to the next element and
 * caches it for getCurrent(), and close() does nothing.
 */
package com.selreto.learning.parameters;

import java.util.Iterator;

final class IteratorCursor<T> implements Cursor<T> {
    private Iterator<T> iterator;
    private T current;

    public IteratorCursor(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public final boolean advance() {
        if (!iterator.hasNext()) {
            return false;
        }
        T nextValue = iterator.next();
        // getCurrent() keeps returning the last element even after advance() has returned false.
        this.current = nextValue;
        return true;
    }

    @Override
    public final T getCurrent() {
        return current;
    }

    @Override
    public final void close() {
    }
}
