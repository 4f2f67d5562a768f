package com.selreto.inference;

/**
 * Bare Bucket array with no size counter; it starts with capacity null slots.
 */
final class ArrayHolder
{
            
        public Bucket[] values;

        public ArrayHolder(int capacity)
        {
            this.values = new Bucket[capacity];

        }


 
}
