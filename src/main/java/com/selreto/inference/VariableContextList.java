/*
 * Growable VariableContext array with public values and size; only indices below size hold added
 * items.
 */
package com.selreto.inference;

import com.selreto.VariableContext;

final class VariableContextList
{
            
        public VariableContext[] values;
        public int size;

        public VariableContextList(int capacity)
        {
            values = new VariableContext[capacity];
        }

        public final void add(VariableContext item)
        {
            if (size == values.length)
            {
                // When full, the length doubles, or becomes 4 from 0, so a list built with
                // capacity 2 grows to 4 on the third add.
                VariableContext[] temp = new VariableContext[size == 0 ? 4 : size << 1];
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
            // Nulling slots before zeroing size releases the stored contexts; the array keeps its
            // length for reuse.
            for (int i = 0; i < size; i++)
            {
                values[i] = null;
            }
            size = 0;
        }

     
}
