/*
 * Growable int array; callers read the public values and size fields, and only indices below size
 * hold added items.
 */
package com.selreto.inference;

final class IntList
{
            
        public int[] values;
        public int size;

        public IntList(int capacity)
        {
            values = new int[capacity];

        }

        public final void add(int item)
        {
            if (size == values.length)
            {
                // Doubles the length when full, or allocates 4 when it was 0, so a list built with
                // capacity 0 grows to 4 and then 8.
                int[] temp = new int[size == 0 ? 4 : size << 1];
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
