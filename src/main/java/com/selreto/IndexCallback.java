package com.selreto;

/**
 * A callback run once for each item, such as each monitor of a network.
 *
 * @param <T> the type of the item.
 */
public interface IndexCallback<T> {
    /**
     * Runs the callback for one item.
     *
     * @param item the item.
     */
    void invoke(T item);
}
