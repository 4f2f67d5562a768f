package com.selreto.analysis;

/**
 * The result of {@link InSampleAnomalyDetection#test}.
 */
public final class InSampleAnomalyDetectionOutput {

    private final Double score;

    InSampleAnomalyDetectionOutput(final Double score) {
        this.score = score;
    }

    /**
     * Gets the lowest, over the folds, fraction of training cases whose log-likelihood is at or
     * below the evidence's; low values mark anomalies. Null when there are no folds.
     */
    public final Double getScore() {
        return score;
    }
}
