package com.selreto.learning.parameters;

/**
 * Walks a multi-dimensional table, reporting each destination index together with its source offset.
 * <p/>
 * Recurses from the outermost dimension down to dimension zero.
 */
final class CountTableWalker {
    /**
     * The index argument is the source offset of the first entry; destination indexes always start
     * at zero.
     */
    public CountTableWalker(int[] sizeArray, int[] stepArray, int index, IntPairConsumer<Integer, Integer> callback) {
        this.sizes = sizeArray;
        this.steps = stepArray;
        this.index = index;
        this.callback = callback;
    }

    private int[] sizes;
    private int[] steps;
    private int index = 0;
    private int dest = 0;

    private IntPairConsumer<Integer, Integer> callback;

    /**
     * Visits every cell from the given depth inward, usually starting at the outermost dimension.
     * Each callback gets the next destination index in order and the current source offset. The
     * offset is never rewound, so an outer step is added on top of the inner dimension's
     * accumulated advance.
     */
    public final void walk(int depth) {
        int size2 = this.sizes[depth];
        int stride = this.steps[depth];
        if (depth > 0) {
            // When the innermost dimension has a single entry, fold its step into this one
            // instead of recursing.
            if ((depth == 1) && (this.sizes[0] == 1)) {
                // This matches what a one-entry inner loop would add. For example, with steps {4,
                // 10} each outer pass still advances by 14.
                stride += this.steps[0];
                {
                    for (int j = 0; j < size2; j++) {
                        this.callback.invoke(dest++, index);
                        index += stride;
                    }
                }
            } else {
                {
                    for (int j = 0; j < size2; j++) {
                        this.walk(depth - 1);
                        index += stride;
                    }
                }
            }
        } else {
            {
                for (int j = 0; j < size2; j++) {
                    this.callback.invoke(dest++, index);
                    index += stride;
                }
            }
        }
    }
}
