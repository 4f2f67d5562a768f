package com.selreto.data.discovery;

/**
 * Options for discretizing continuous values into intervals.
 */
public final class DiscretizationOptions {

    private int suggestedBinCount = 10;

    private boolean infiniteExtremes = true;

    /**
     * Creates options with 10 suggested bins and infinite extremes.
     */
    public DiscretizationOptions() {
    }

    /**
     * Gets the number of bins to aim for. Fewer are made when the data has fewer distinct values.
     */
    public final int getSuggestedBinCount() {
        return suggestedBinCount;
    }

    public final void setSuggestedBinCount(int suggestedBinCount) {
        this.suggestedBinCount = suggestedBinCount;
    }

    /**
     * Gets whether the lowest interval starts at negative infinity and the highest ends at positive
     * infinity, rather than at the smallest and largest values seen.
     */
    public final boolean getInfiniteExtremes() {
        return infiniteExtremes;
    }

    public final void setInfiniteExtremes(boolean infiniteExtremes) {
        this.infiniteExtremes = infiniteExtremes;
    }
}
