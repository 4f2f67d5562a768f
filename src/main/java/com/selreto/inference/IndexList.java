package com.selreto.inference;

/**
 * A growable list of int indexes; the owner clears and refills it for each elimination step.
 */
final class IndexList
{

    private int[] values;
    private int size;

    public IndexList(int capacity)
    {
        values = new int[capacity];
    }

    public final void add(int item)
    {
        if (size == values.length)
        {
            int[] temp = new int[size == 0 ? 4 : size << 1];
            System.arraycopy(values, 0, temp, 0, size);
            values = temp;
        }
        values[size] = item;
        size++;
    }

    public final int get(int index)
    {
        if (index >= size)
        {
            throw new IndexOutOfBoundsException();
        }
        return values[index];
    }

    public final int size()
    {
        return size;
    }

    public final void clear()
    {
        size = 0;
    }

}
