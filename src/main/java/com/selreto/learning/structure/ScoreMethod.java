package com.selreto.learning.structure;

/**
 * How {@link SearchStructuralLearning} scores a structure.
 */
public enum ScoreMethod {
    /**
     * The log-likelihood of each family on the test partitions of a k-fold cross-validation,
     * learned on the other partitions.
     */
    CROSS_LOG_LIKELIHOOD
}
