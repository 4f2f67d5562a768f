/*
 * Holds how many generations without improvement the genetic search allows; the count defaults to
 * 35 and may be null.
 */
package com.selreto.optimization;

public final class GeneticTerminationOptions {

    private Integer stagnationCount = 35;

    /**
     * Search is limited to this many generations without improvement.
     */
    public final Integer getStagnationCount() {
        return stagnationCount;
    }

    public final void setStagnationCount(Integer value) {
        // Null-safe equality, so setting the current value, including null, is a no-op.
        if (stagnationCount == null ? value == null : stagnationCount.equals(value)) {
            return;
        }

        stagnationCount = value;
    }

    @Override public final String toString() {
        return "";
    }

}
