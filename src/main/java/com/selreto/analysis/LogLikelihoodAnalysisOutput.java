package com.selreto.analysis;

import java.util.List;

/**
 * The output of {@link LogLikelihoodAnalysis#calculate}: one item per evidence subset, and the
 * two baselines.
 */
public final class LogLikelihoodAnalysisOutput {

    private final List<LogLikelihoodAnalysisOutputItem> items;

    private final LogLikelihoodAnalysisBaselineOutput baseline;

    LogLikelihoodAnalysisOutput(final List<LogLikelihoodAnalysisOutputItem> items,
                                final LogLikelihoodAnalysisBaselineOutput baseline) {
        this.items = items;
        this.baseline = baseline;
    }

    /**
     * Gets the results, one per evidence subset, in the order they were calculated.
     */
    public final List<LogLikelihoodAnalysisOutputItem> getItems() {
        return items;
    }

    /**
     * Gets the log-likelihoods with none and with all of the analyzed evidence.
     */
    public final LogLikelihoodAnalysisBaselineOutput getBaseline() {
        return baseline;
    }
}
