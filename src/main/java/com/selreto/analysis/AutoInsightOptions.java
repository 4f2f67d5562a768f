package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for {@link AutoInsight}.
 */
public final class AutoInsightOptions {

    /**
     * Creates options with the default values.
     */
    public AutoInsightOptions() {
    }

    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * The factory that creates the inference engine and its query options and output.
     * Default is {@link RelevanceTreeInferenceFactory}.
     */
    public final InferenceFactory getInferenceFactory() {
        return inferenceFactory;
    }

    public final void setInferenceFactory(final InferenceFactory value) {
        if (value == null) {
            throw new NullPointerException("value");
        }

        this.inferenceFactory = value;
    }

    private AutoInsightKLDivergence klDivergence = AutoInsightKLDivergence.SIMPLE;

    /**
     * How the divergence of each variable is measured. Defaults to
     * {@link AutoInsightKLDivergence#SIMPLE}.
     */
    public final AutoInsightKLDivergence getKLDivergence() {
        return klDivergence;
    }

    public final void setKLDivergence(final AutoInsightKLDivergence value) {
        if (value == null) {
            throw new NullPointerException("value");
        }

        this.klDivergence = value;
    }
}
