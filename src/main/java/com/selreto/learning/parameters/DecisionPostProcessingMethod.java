package com.selreto.learning.parameters;

/**
 * What parameter learning does with the distributions of decision nodes once learning ends.
 */
public enum DecisionPostProcessingMethod {
    /**
     * The default: networks with decision nodes are rejected.
     */
    NOT_APPLICABLE,
    /**
     * Decision distributions are made uniform.
     */
    UNIFORM
}
