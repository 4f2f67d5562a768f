package com.selreto.learning.structure;

/**
 * Progress information reported by {@link TANStructuralLearning}.
 */
public final class TANStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    TANStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
