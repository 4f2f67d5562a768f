package com.selreto.analysis;

import java.util.List;

/**
 * The log-likelihood of the evidence for one subset of the analyzed evidence.
 */
public final class LogLikelihoodAnalysisOutputItem {

    private final List<Boolean> subset;

    private final double logLikelihood;

    LogLikelihoodAnalysisOutputItem(final List<Boolean> subset, final double logLikelihood) {
        this.subset = subset;
        this.logLikelihood = logLikelihood;
    }

    /**
     * Gets one flag per analyzed variable, in the order given, true where its evidence was set.
     */
    public final List<Boolean> getSubset() {
        return subset;
    }

    /**
     * Gets the natural log of the probability of the evidence set for this subset.
     */
    public final double getLogLikelihood() {
        return logLikelihood;
    }
}
