package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for {@link LogLikelihoodAnalysis}.
 */
public final class LogLikelihoodAnalysisOptions {

    /**
     * Creates options with the default values.
     */
    public LogLikelihoodAnalysisOptions() {
    }

    private InferenceFactory factory = new RelevanceTreeInferenceFactory();

    /**
     * The factory that creates the inference engine and its query options and output.
     * Default is {@link RelevanceTreeInferenceFactory}.
     */
    public final InferenceFactory getFactory() {
        return factory;
    }

    public final void setFactory(final InferenceFactory value) {
        if (value == null) {
            throw new NullPointerException("value");
        }

        this.factory = value;
    }

    private boolean keepEvidenceNotAnalyzed = true;

    /**
     * Whether evidence on variables that are not analyzed stays set in every query. Defaults to
     * true.
     */
    public final boolean getKeepEvidenceNotAnalyzed() {
        return keepEvidenceNotAnalyzed;
    }

    public final void setKeepEvidenceNotAnalyzed(final boolean value) {
        this.keepEvidenceNotAnalyzed = value;
    }

    private int maxEvidenceSubsetSize = 1;

    /**
     * The largest number of analyzed variables in a subset. Defaults to 1.
     */
    public final int getMaxEvidenceSubsetSize() {
        return maxEvidenceSubsetSize;
    }

    public final void setMaxEvidenceSubsetSize(final int value) {
        this.maxEvidenceSubsetSize = value;
    }

    private LogLikelihoodAnalysisSubsetMethod subsetMethod = LogLikelihoodAnalysisSubsetMethod.INCLUDE;

    /**
     * Whether a subset names the analyzed variables whose evidence is set, or those whose evidence
     * is removed. Defaults to {@link LogLikelihoodAnalysisSubsetMethod#INCLUDE}.
     */
    public final LogLikelihoodAnalysisSubsetMethod getSubsetMethod() {
        return subsetMethod;
    }

    public final void setSubsetMethod(final LogLikelihoodAnalysisSubsetMethod value) {
        if (value == null) {
            throw new NullPointerException("value");
        }

        this.subsetMethod = value;
    }
}
