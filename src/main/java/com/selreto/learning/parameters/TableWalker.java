package com.selreto.learning.parameters;

/**
 * Visits the cells of a table, laid out with the last variable changing fastest, whose states
 * agree with the fixed states.
 */
final class TableWalker {

    private int[] stateCounts;

    private Integer[] fixedStates;

    /**
     * @param stateCounts the state count of each variable of the table.
     * @param fixedStates the state of each variable, or null where the variable is free.
     */
    TableWalker(int[] stateCounts, Integer[] fixedStates) {
        this.stateCounts = stateCounts;
        this.fixedStates = fixedStates;
    }

    /**
     * The same as {@link #forEachCell(IntPairConsumer)}.
     */
    final void walk(IntPairConsumer<Integer, Integer> callback) {
        forEachCell(callback);
    }

    /**
     * Calls back once per cell whose states agree with the fixed states, in table order, with the
     * cell's index among the combinations of the free variables (the last changing fastest) and
     * its index in the table.
     */
    final void forEachCell(IntPairConsumer<Integer, Integer> callback) {
        int freeCount = 0;
        for (Integer state : fixedStates) {
            if (state == null) {
                freeCount++;
            }
        }

        // Dimension 0 of the walker is the last free variable, which changes fastest.
        int[] sizes = new int[freeCount];
        int[] steps = new int[freeCount];
        int start = 0;
        int repeat = 1;
        int advance = 0;
        int d = 0;
        for (int i = stateCounts.length - 1; i >= 0; i--) {
            if (fixedStates[i] != null) {
                start += repeat * fixedStates[i];
            } else {
                if (stateCounts[i] == 0) {
                    return;
                }
                sizes[d] = stateCounts[i];
                // The walker never rewinds, so each step is net of the inner dimension's advance.
                steps[d] = repeat - advance;
                advance = sizes[d] * repeat;
                d++;
            }
            repeat *= stateCounts[i];
        }

        if (freeCount == 0) {
            callback.invoke(0, start);
            return;
        }

        new CountTableWalker(sizes, steps, start, callback).walk(freeCount - 1);
    }
}
