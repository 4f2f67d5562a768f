package com.selreto.learning.parameters;

/**
 * A minimal growable list of integers.
 */
final class IntList {
    public int[] values = new int[2];
    public int size;

    // the requested capacity is not used
    public IntList(int initialCapacity) {
    }

    /**
     * When the array is full, its capacity doubles; an empty array grows to 4.
     */
    public final void add(int item) {
        if (size == values.length) {
            final int[] na = new int[size == 0 ? 4 : size << 1];
            for (int i = 0; i < size; i++) {
                na[i] = values[i];
            }
            values = na;
        }

        values[size++] = item;
    }

}
