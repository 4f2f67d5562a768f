/*
 * Growable boolean array whose public values and size fields callers read directly; only the first
 * size slots hold added items.
 */
package com.selreto.inference;

final class BooleanList
{
            
        public boolean[] values;
        public int size;

        public BooleanList(int capacity)
        {
            values = new boolean[capacity];
        }

        public final void add(boolean item)
        {
            if (size == values.length)
            {
                // When full, the length doubles, or becomes 4 if it was 0; for example, a list
                // built with capacity 3 grows to 6 on its fourth add, with items copied in order.
                boolean[] temp = new boolean[size == 0 ? 4 : size << 1];
                for (int i = 0; i < size; i++)
                {
                    temp[i] = values[i];
                }
                values = temp;
            }
            values[size] = item;
            size++;
        }

       
}
