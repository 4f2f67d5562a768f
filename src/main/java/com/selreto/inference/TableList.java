/*
 * Growable Table array with public values and size; add appends and doubles a full array, and
 * clear nulls the used slots so tables are released while the array keeps its length.
 */
package com.selreto.inference;

import com.selreto.Table;

final class TableList
{
            
        public Table[] values;
        public int size;

        public TableList(int capacity)
        {
            this.values = new Table[10];

        }

        public final void add(Table item)
        {
            if (this.size == this.values.length)
            {
                // A full array of length n is replaced by one of length 2n, with items copied in
                // order.
                Table[] temp = new Table[this.size == 0 ? 4 : this.size << 1];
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
            for (int i = 0; i < this.size; i++)
            {
                this.values[i] = null;
            }
            this.size = 0;
        }

    
}
