package com.selreto.learning.structure;

/**
 * Progress information reported by {@link ClusteringStructuralLearning}.
 */
public final class ClusteringStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    ClusteringStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
