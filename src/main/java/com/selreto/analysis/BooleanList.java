/*
 * Growable array of primitive booleans where callers read items and size directly; only the first
 * size slots hold added values.
 */
package com.selreto.analysis;

// Like a list but lighter weight
final class BooleanList
{
    public BooleanList(int defaultCapacity) {
        items = new boolean[12];
    }

    public boolean[] items;
    public int size;

    public final void add(boolean value)
    {
        // When the array is full it is replaced by one twice the size with the old values copied,
        // so 12 slots grow to 24.
        if (size == items.length)
        {
            int capacity =
                (size == 0)
                ? 4
                : (size * 2);
            boolean[] items = new boolean[capacity];
            for (int i = 0; i < size; i++) {
                items[i] = this.items[i];
            }
            this.items = items;
        }
        items[size] = value;
        size++;
    }
}
