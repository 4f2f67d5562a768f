package com.selreto.learning.structure;

/**
 * Progress information reported by {@link ChowLiuStructuralLearning}.
 */
public final class ChowLiuStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    ChowLiuStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
