package com.selreto.learning.parameters;

/**
 * Receives the progress of parameter learning: once before the first iteration and once after
 * each.
 */
public interface ParameterLearningProgress {

    /**
     * Called with the state after an iteration; iteration 0 is the state before the first.
     */
    void update(ParameterLearningProgressInfo info);

    /**
     * Gets which distributions the progress information carries.
     */
    DistributionMonitoring getDistributionMonitoring();
}
