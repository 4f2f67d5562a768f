package com.selreto.analysis;

/**
 * The log-likelihoods {@link LogLikelihoodAnalysis} compares each subset with.
 */
public final class LogLikelihoodAnalysisBaselineOutput {

    private final double noAnalyzedEvidence;

    private final double allAnalyzedEvidence;

    LogLikelihoodAnalysisBaselineOutput(final double noAnalyzedEvidence, final double allAnalyzedEvidence) {
        this.noAnalyzedEvidence = noAnalyzedEvidence;
        this.allAnalyzedEvidence = allAnalyzedEvidence;
    }

    /**
     * Gets the log-likelihood with none of the analyzed evidence set.
     */
    public final double getNoAnalyzedEvidence() {
        return noAnalyzedEvidence;
    }

    /**
     * Gets the log-likelihood with all of the analyzed evidence set.
     */
    public final double getAllAnalyzedEvidence() {
        return allAnalyzedEvidence;
    }
}
