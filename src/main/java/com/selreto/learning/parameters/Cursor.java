package com.selreto.learning.parameters;

/**
 * Moves forward over a sequence of items, one at a time.
 */
interface Cursor<T> {

    /**
     * Moves to the next item; false when there is none.
     */
    boolean advance();

    /**
     * Gets the item moved to.
     */
    T getCurrent();

    /**
     * Releases what the cursor reads from.
     */
    void close();

    /**
     * The same as {@link #advance()}.
     */
    default boolean moveNext() {
        return advance();
    }

    /**
     * The same as {@link #getCurrent()}.
     */
    default T current() {
        return getCurrent();
    }
}
