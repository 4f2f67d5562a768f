package com.selreto.optimization;

import com.selreto.inference.Evidence;

import java.util.List;

/**
 * Interface exposing optimizer output properties
 */
public interface OptimizerOutput {

    /**
     * Gets the warnings associated with the optimization.
     * @return The warnings.
     */
    List<OptimizationWarning> getWarnings();

    /**
     * Gets the objective value.
     * @return The value.
     */
    double getObjectiveValue();

    /**
     * Gets the evidence at the solution.
     * @return The <code>Evidence</code>.
     */
    Evidence getEvidence();

    /**
     * Gets the total number of (single) inference query calls that were performed.
     * @return The number of query calls.
     */
    long getQueryCount();
    
}
