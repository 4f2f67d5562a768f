package com.selreto.learning.structure;

/**
 * Progress information reported by {@link PCStructuralLearning}.
 */
public final class PCStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    PCStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
