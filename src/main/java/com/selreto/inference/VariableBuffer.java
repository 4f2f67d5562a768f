/*
 * Variable array with public values and size but no add method, so callers fill slots and set size
 * directly; clear nulls the used slots and zeroes size.
 */
package com.selreto.inference;

import com.selreto.Variable;

final class VariableBuffer
{
            
        public Variable[] values;
        public int size;

        public VariableBuffer(int capacity)
        {
            values = new Variable[capacity];
        }

         public final void clear()
        {
            for (int i = 0; i < size; i++)
            {
                values[i] = null;
            }
            size = 0;
        }

    
}
