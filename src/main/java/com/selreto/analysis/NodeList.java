/*
 * Growable array of nodes where callers read items and size directly; only the first size slots
 * hold added values.
 */
package com.selreto.analysis;

import com.selreto.Node;

// Like a list but lighter weight
final class NodeList
{
    public NodeList(int defaultCapacity) {
        items = new Node[defaultCapacity];
    }

    public Node[] items;
    public int size;

    public final void add(Node item)
    {
        // When full, the array doubles and its contents are copied; an initial capacity of 0 grows
        // to 4 on the first add, then to 8.
        if (size == items.length)
        {
            int capacity =
                (size == 0)
                ? 4
                : (size * 2);
            Node[] items = new Node[capacity];
            for (int i = 0; i < size; i++) {
                items[i] = this.items[i];
            }
            this.items = items;
        }
        items[size] = item;
        size++;
    }
}
