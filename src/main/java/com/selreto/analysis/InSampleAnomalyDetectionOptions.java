package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Options for {@link InSampleAnomalyDetection#learn}.
 */
public final class InSampleAnomalyDetectionOptions {

    /**
     * Creates options with the default values.
     */
    public InSampleAnomalyDetectionOptions() {
    }

    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * To specify the type of inference.
     * Default is {@link RelevanceTreeInferenceFactory}.
     */
    public final InferenceFactory getInferenceFactory() {
        return this.inferenceFactory;
    }

    public final void setInferenceFactory(final InferenceFactory value) {
        if (value == null) {
            throw new NullPointerException("Value cannot be null");
        }

        this.inferenceFactory = value;
    }

    /**
     * Defaults to 6. At least 2 are required so every fold has separate training and test data.
     */
    private int partitions = 6;

    /**
     * The number of partitions to use in cross validation, and so the number of networks learned.
     */
    public final int getPartitions() {
        return this.partitions;
    }

    public final void setPartitions(final int value) {
        if (value < 2) {
            throw new IllegalArgumentException("Value must be >= 2");
        }

        this.partitions = value;
    }
}
