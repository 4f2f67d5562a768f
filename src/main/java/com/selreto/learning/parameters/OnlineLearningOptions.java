package com.selreto.learning.parameters;

import com.selreto.inference.DecisionAlgorithm;

/**
 * Options for {@link OnlineLearning#adapt}.
 */
public final class OnlineLearningOptions {

    private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

    /**
     * Gets the algorithm the adaptation query uses for decision nodes; the default is DEFAULT.
     */
    public final DecisionAlgorithm getDecisionAlgorithm() {
        return decisionAlgorithm;
    }

    public final void setDecisionAlgorithm(DecisionAlgorithm value) {
        decisionAlgorithm = value;
    }
}
