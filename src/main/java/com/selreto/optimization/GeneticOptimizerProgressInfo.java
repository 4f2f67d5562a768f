package com.selreto.optimization;

import com.selreto.inference.Evidence;

/**
 * Provides information about the current state of the {@link GeneticOptimizer} optimization.
 */
public final class GeneticOptimizerProgressInfo implements OptimizerProgressInfo
{
    /**
     * The objective value is boxed and may be null. The evidence is stored as passed, not copied.
     */
    GeneticOptimizerProgressInfo(Double objectiveValue, long queryCount, Evidence evidence)
    {
        this.objectiveValue = objectiveValue;
        this.queryCount = queryCount;
        this.evidence = evidence;
    }

    private Double objectiveValue;

    /**
     * Gets the current objective value.
     */
    @Override
    public final Double getObjectiveValue()
    {
        return objectiveValue;
    }

    private long queryCount;

    /**
     * Gets the current count of inference queries used in the network optimization.
     */
    @Override
    public final long getQueryCount()
    {
        return queryCount;
    }

    private Evidence evidence;

    /**
     * Gets the current evidence.
     */
    @Override
    public final Evidence getEvidence()
    {
        return evidence;
    }
}
