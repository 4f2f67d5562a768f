package com.selreto.learning.structure;

/**
 * Progress information reported by {@link SearchStructuralLearning}.
 */
public final class SearchStructuralLearningProgressInfo extends StructuralLearningProgressInfo {
    SearchStructuralLearningProgressInfo(String message) {
        super(message);
    }
}
