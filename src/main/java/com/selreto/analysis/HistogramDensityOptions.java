package com.selreto.analysis;

/**
 * Options for {@link HistogramDensity#learn}.
 */
public final class HistogramDensityOptions {

    private int suggestedBinCount = 100;

    /**
     * Creates options with 100 suggested bins.
     */
    public HistogramDensityOptions() {
    }

    /**
     * Gets the number of bins to aim for; fewer are made when the values have fewer distinct values.
     */
    public final int getSuggestedBinCount() {
        return suggestedBinCount;
    }

    public final void setSuggestedBinCount(int suggestedBinCount) {
        this.suggestedBinCount = suggestedBinCount;
    }
}
