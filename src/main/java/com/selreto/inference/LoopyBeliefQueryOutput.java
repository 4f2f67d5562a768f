package com.selreto.inference;

/**
 * Query output of loopy belief propagation: also the number of iterations taken.
 */
public final class LoopyBeliefQueryOutput extends QueryOutputBase {

    private int index;

    /**
     * Gets the number of iterations the last query took.
     */
    public final int getIndex() {
        return index;
    }

    public final void setIndex(int value) {
        index = value;
    }
}
