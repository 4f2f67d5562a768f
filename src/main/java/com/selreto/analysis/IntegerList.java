/*
 * Growable array of boxed integers where callers read items and size directly; only the first size
 * slots hold added values.
 */
package com.selreto.analysis;

// Like a list but lighter weight
final class IntegerList {

    public IntegerList(int defaultCapacity) {
        this.items = new Integer[defaultCapacity];
    }

    public Integer[] items;
    public int size;

    public final void add(Integer item) {
        // When full, the array doubles and its contents are copied; an initial capacity of 0 grows
        // to 4 on the first add, then to 8.
        if (size == items.length) {
            int capacity =
                (size == 0)
                ? 4
                : (size * 2);
            Integer[] items = new Integer[capacity];
            for (int i = 0; i < size; i++) {
                items[i] = this.items[i];
            }
            this.items = items;
        }
        items[size] = item;
        size++;
    }

}
