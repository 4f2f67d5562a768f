/*
 * Adapts parameter-learning progress reports into structural-learning progress. Each update builds
 * a text message from a fixed label, a test count set through setTestCount and the reported
 * iteration. The supplied factory turns that message into a StructuralLearningProgressInfo, which
 * is passed to the progress object held by the structural options.
 */
package com.selreto.learning.structure;

import com.selreto.learning.parameters.DistributionMonitoring;
import com.selreto.learning.parameters.ParameterLearningProgress;
import com.selreto.learning.parameters.ParameterLearningProgressInfo;

/**
 * Forwards parameter learning progress to structural learning progress
 */
final class StructuralProgressForwarder implements ParameterLearningProgress {

    private StructuralLearningOptions structuralLearningOptions;
    private UnaryFunction<String, StructuralLearningProgressInfo> createStructuralLearningProgressInfo;
    private String label;
    /**
     * Stays null until setTestCount is called, so messages built before then read "test count =
     * null".
     */
    private Integer cancellationCount;
    
    public StructuralProgressForwarder(StructuralLearningOptions structuralLearningOptions, String label, UnaryFunction<String, StructuralLearningProgressInfo> createStructuralLearningProgressInfo) {
        this.structuralLearningOptions = structuralLearningOptions;
        this.createStructuralLearningProgressInfo = createStructuralLearningProgressInfo;
        this.label = label;
    }

    /**
     * Always reports NONE, so no distribution monitoring is requested from the parameter learner.
     */
    @Override
    public final DistributionMonitoring getDistributionMonitoring() {
        return DistributionMonitoring.NONE;
    }

    public final void setTestCount(Integer testCount) {
        this.cancellationCount = testCount;
    }

    @Override
    public final void update(ParameterLearningProgressInfo parameterLearningProgressInfo) {
        // With no options or no progress sink configured, updates are dropped silently.
        if (structuralLearningOptions == null) return; 
        if (structuralLearningOptions.getProgress() == null) return;

        String message;

        if (parameterLearningProgressInfo == null) {
            message = String.format("%s, test count = %s", label, cancellationCount);
        } else {
            // For label "Pass", count 5 and iteration 3 this yields "Pass, test count = 5
            // (Iteration 3)".
            message = String.format("%s, test count = %s (Iteration %s)", label, cancellationCount, parameterLearningProgressInfo.getIterationCount());
        }

        StructuralLearningProgressInfo structuralLearningProgressInfo = createStructuralLearningProgressInfo.invoke(message);
        structuralLearningOptions.getProgress().update(structuralLearningProgressInfo);
    }
}
