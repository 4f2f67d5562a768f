package com.selreto.learning.parameters;

/**
 * Specifies layout for a single distribution cell e.g. a discrete table.
 */
final class CellLayout {
    public Integer[] values;
    public Integer[] keys;
    public int[] sizes;
    public Integer[] sizesBoxed;

    public int[] offsets;

    public int[] strides;
}
