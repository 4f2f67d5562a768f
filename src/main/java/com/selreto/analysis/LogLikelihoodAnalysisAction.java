package com.selreto.analysis;

/**
 * Receives each output item of {@link LogLikelihoodAnalysis} as it is calculated.
 */
@FunctionalInterface
public interface LogLikelihoodAnalysisAction {

    /**
     * Handles one output item.
     *
     * @param item The result for one evidence subset.
     */
    void execute(LogLikelihoodAnalysisOutputItem item);
}
