package com.selreto.optimization;

import com.selreto.inference.Evidence;

import java.util.Collections;
import java.util.List;

/**
 * Represents the result of a network optimization using a population-based genetic algorithm.
 */
public final class GeneticOptimizerOutput implements OptimizerOutput
{
    /**
     * Warnings are wrapped read-only, so a null list throws. The evidence is stored as passed.
     */
    GeneticOptimizerOutput(double objectiveValue, Evidence solutionEvidence, long queryCount, List<OptimizationWarning> warnings)
    {
        this.objectiveValue = objectiveValue;
        this.evidence = solutionEvidence;
        this.queryCount = queryCount;
        this.warnings = Collections.unmodifiableList(warnings);
    }

    private List<OptimizationWarning> warnings;

    /**
     * Gets the network optimization's list of warnings.
     * @return The network optimization's list of warnings.
     */
    @Override
    public final List<OptimizationWarning> getWarnings()
    {
        // Read-only view; calling add or remove throws UnsupportedOperationException.
        return warnings;
    }

    private double objectiveValue;

    /**
     * Gets the network optimization's objective value.
     * @return The network optimization's final objective function value.
     */
    @Override
    public final double getObjectiveValue()
    {
        return objectiveValue;
    }

    private Evidence evidence;

    /**
     * Gets the network optimization's chosen evidence.
     * @return The network optimization's evidence for the final solution.
     */
    @Override
    public final Evidence getEvidence()
    {
        return evidence;
    }

    private long queryCount;

    /**
     * Gets the network optimization's count of inference queries used in the network optimization.
     * @return The network optimization's count of inference queries used in the network optimization.
     */
    @Override
    public final long getQueryCount()
    {
        // This is the evaluator's count at the time the output was built.
        return queryCount;
    }
}
