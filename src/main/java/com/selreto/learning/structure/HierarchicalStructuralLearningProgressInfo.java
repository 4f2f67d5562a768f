package com.selreto.learning.structure;

/**
 * Progress information reported by {@link HierarchicalStructuralLearning}.
 */
public final class HierarchicalStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    HierarchicalStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
