package com.selreto.learning.parameters;

/**
 * How parameter learning decides that its iterations have converged.
 */
public enum ConvergenceMethod {
    /**
     * The default: the largest change of any learned parameter between two iterations is within
     * the tolerance.
     */
    MAXIMUM_CHANGE,
    /**
     * The relative change of the log-likelihood between two iterations is within the tolerance.
     */
    LOG_LIKELIHOOD
}
