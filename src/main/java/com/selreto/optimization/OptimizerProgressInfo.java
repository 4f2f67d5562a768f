package com.selreto.optimization;

import com.selreto.inference.Evidence;

/**
 * Interface for exposing progress information.
 */

public interface OptimizerProgressInfo {
    /**
     * Gets the objective value.
     * @return The objective value.
     */
    Double getObjectiveValue();

    /**
     * Gets the number of query calls that have been performed.
     * @return The number of query calls.
     */
    long getQueryCount();

    /**
     * Gets the evidence state for which the model has been configured.
     * @return The evidence.
     */
    Evidence getEvidence();
}
