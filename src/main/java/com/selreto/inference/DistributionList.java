/*
 * Growable Distribution array with public values and size; add appends at index size and doubles
 * the array when full, or creates 4 slots from an empty one, so capacity 4 grows to 8 on the fifth
 * add.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class DistributionList
{
            
        public Distribution[] values;
        public int size;

        public DistributionList(int capacity)
        {
            values = new Distribution[capacity];
        }

        public final void add(Distribution item)
        {
            if (size == values.length)
            {
                Distribution[] temp = new Distribution[size == 0 ? 4 : size << 1];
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
