/*
 * Growable array of boxed Integer values, so null items can be stored; add appends at index size
 * and doubles the array when full, or creates 4 slots from an empty one.
 */
package com.selreto.inference;

final class IntegerList
{
            
        public Integer[] values;
        public int size;

        public IntegerList(int capacity)
        {
            values = new Integer[capacity];        
        }

        public final void add(Integer item)
        {
            if (size == values.length)
            {
                Integer[] temp = new Integer[size == 0 ? 4 : size << 1];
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
