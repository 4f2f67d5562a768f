/*
 * Growable Node array with public values and size; add appends and doubles the array when full, or
 * creates 4 slots from an empty one, and clear resets size to zero.
 */
package com.selreto.inference;

import com.selreto.Node;

final class NodeList
{
            
        public Node[] values;
        public int size;

        public NodeList(int capacity)
        {
            values = new Node[capacity];
        }

        public final void add(Node item)
        {
            if (size == values.length)
            {
                Node[] temp = new Node[size == 0 ? 4 : size << 1];
                for (int i = 0; i < size; i++)
                {
                    temp[i] = values[i];
                }
                values = temp;
            }
            values[size] = item;
            size++;
        }

        public final void clear()
        {
            for (int i = 0; i < size; i++)
            {
                // Nulls the used slots so removed nodes are no longer referenced; the length is
                // kept, so later adds reuse the space.
                values[i] = null;
            }
            size = 0;
        }


    
}
