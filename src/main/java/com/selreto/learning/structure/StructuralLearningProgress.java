package com.selreto.learning.structure;

/**
 * Receives progress from structural learning.
 */
public interface StructuralLearningProgress {
    /**
     * Called as learning moves on to another step.
     */
    void update(StructuralLearningProgressInfo info);
}
