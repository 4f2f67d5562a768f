package com.selreto.analysis;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Configuration options for {@link ClusterCount}.
 */
public final class ClusterCountOptions {

    /**
     * Creates a new instance.
     */
    public ClusterCountOptions() {
    }

    /**
     * Defaults to a single run. The setter rejects anything below 1.
     */
    private int runsPerConfiguration = 1;

    /**
     * The number of runs for each cluster count.
     */
    public int getRunsPerConfiguration() {
        return runsPerConfiguration;
    }

    public void setRunsPerConfiguration(
            final int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Value must be >= 1");
        }

        this.runsPerConfiguration = value;
    }

    /**
     * Defaults to a DefaultCancellation. The setter refuses null, although detect also accepts a
     * null cancellation.
     */
    private Cancellation cancellation = new DefaultCancellation();

    /**
     * Can be used to allow the caller to cancel
     * {@link ClusterCount#detect}.
     */
    public Cancellation getCancellation() {
        return this.cancellation;
    }

    public void setCancellation(
            final Cancellation value) {
        // Assigning the current instance again returns before the null check.
        if (this.cancellation == value) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        this.cancellation = value;
    }

    /**
     * Defaults to 6. At least 2 are required so every fold has separate training and test data.
     */
    private int partitions = 6;

    /**
     * The number of partitions to use in cross validation.
     */
    public int getPartitions() {
        return this.partitions;
    }

    public void setPartitions(
            final int value) {
        if (value < 2) {
            throw new IllegalArgumentException("Value must be >= 2");
        }

        this.partitions = value;
    }

    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();

    /**
     * To specify the type of inference.
     * Default is <see cref="RelevanceTreeInferenceFactory"/>.
     */
    public InferenceFactory getInferenceFactory() {
        return this.inferenceFactory;
    }

    public void setInferenceFactory(
            final InferenceFactory value) {
        if (value == null) {
            throw new NullPointerException("Value cannot be null");
        }

        this.inferenceFactory = value;
    }

    /**
     * While true, detect requires the cluster counts to include 1.
     */
    private boolean ensureTestWithoutCluster = true;

    /**
     * Determines if the case should be tested without the cluster variable.  Defaults to true.
     */
    public boolean getEnsureTestWithoutCluster() {
        return this.ensureTestWithoutCluster;
    }

    public void setEnsureTestWithoutCluster(
            final boolean value) {
        this.ensureTestWithoutCluster = value;
    }

}
