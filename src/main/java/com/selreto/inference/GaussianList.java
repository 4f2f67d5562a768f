/*
 * Growable CLGaussian array with public values and size; add appends and doubles the backing array
 * when full, while clear empties it without shrinking it.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;

final class GaussianList
{
            
        public CLGaussian[] values;
        public int size;

        public GaussianList(int capacity)
        {
            this.values = new CLGaussian[10];

        }

        public final void add(CLGaussian item)
        {
            if (this.size == this.values.length)
            {
                // A full array of length n is replaced by one of length 2n, with existing items
                // copied in order.
                CLGaussian[] temp = new CLGaussian[this.size == 0 ? 4 : this.size << 1];
                for (int i = 0; i < this.size; i++)
                {
                    temp[i] = this.values[i];
                }
                this.values = temp;
            }
            this.values[this.size] = item;
            this.size++;
        }

        public final void clear()
        {
            // Nulling the used slots drops references to the removed items so they can be
            // garbage-collected; the array keeps its length.
            for (int i = 0; i < this.size; i++)
            {
                this.values[i] = null;
            }
            this.size = 0;
        }


 
}
