package com.selreto.analysis;

/**
 * How {@link LogLikelihoodAnalysis} reads an evidence subset.
 */
public enum LogLikelihoodAnalysisSubsetMethod {

    /**
     * The subset names the analyzed variables whose evidence is set; the others are cleared.
     */
    INCLUDE,

    /**
     * The subset names the analyzed variables whose evidence is cleared; the others are set.
     */
    EXCLUDE,
}
