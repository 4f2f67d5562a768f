package com.selreto.optimization;

import com.selreto.inference.Evidence;

import java.util.Collections;
import java.util.List;

/**
 * The result of a simplification operation.
 * <p>
 * The solution is determined by the {@link #getEvidence()} property.
 * </p>
 */
public final class GeneticSimplificationOutput implements OptimizerOutput {

    private List<OptimizationWarning> warnings;
    private double objectiveValue;
    private Evidence evidence;
    /**
     * The number of objective evaluations counted by the evaluator over the whole search.
     */
    private long queryCount;

    GeneticSimplificationOutput(double objectiveValue, Evidence evidence, long queryCount, List<OptimizationWarning> warnings) {
        this.objectiveValue = objectiveValue;
        this.evidence = evidence;
        this.queryCount = queryCount;
        // A read-only view, not a copy: later changes to the list passed in remain visible through
        // it.
        this.warnings = Collections.unmodifiableList(warnings);
    }

    /**
     * Warnings produced during optimization.
     */
    @Override
    public final List<OptimizationWarning> getWarnings() {
        return warnings;
    }

    /**
     * Optimized value of the objective.
     */
    @Override
    public final double getObjectiveValue() {
        return objectiveValue;
    }

    /**
     * The evidence found for the optimization.
     */
    @Override
    public final Evidence getEvidence() {
        return evidence;
    }

    /**
     * Number of design variable evaluations performed.
     */
    @Override
    public final long getQueryCount() {
        return queryCount;
    }

}
