package com.selreto;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds named items by name, and keeps their names unique. Names are case sensitive and may not
 * be null or empty.
 *
 * @param <T> the type of the items.
 */
final class NameIndex<T> {

    private final Map<String, T> items = new HashMap<>();

    /**
     * Returns the item with the name, or null.
     */
    final T find(String name) {
        return name == null ? null : items.get(name);
    }

    /**
     * Checks that the name may be given to an item.
     *
     * @param overwrite whether a name already in use may be taken over.
     * @throws IllegalArgumentException the name is null or empty, or is in use and overwrite is false.
     */
    final void reserve(String name, boolean overwrite) {
        if (NetworkHelper.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("A name cannot be null or empty.");
        }
        if (!overwrite && items.containsKey(name)) {
            throw new IllegalArgumentException(String.format("The name [%s] is already in use.", name));
        }
    }

    /**
     * Indexes the item under the name.
     */
    final void put(String name, T item, boolean overwrite) {
        reserve(name, overwrite);
        items.put(name, item);
    }

    /**
     * Frees the name.
     */
    final void release(String name) {
        items.remove(name);
    }

    /**
     * Moves the item from its old name to its new one; the new name must be free.
     */
    final void rename(T item, String oldName, String newName) {
        reserve(newName, false);
        items.remove(oldName);
        items.put(newName, item);
    }

    final void clear() {
        items.clear();
    }
}
