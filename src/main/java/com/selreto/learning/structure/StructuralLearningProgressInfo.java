package com.selreto.learning.structure;

/**
 * Progress information reported during structural learning; each learner reports its own
 * subclass.
 */
public abstract class StructuralLearningProgressInfo {
    private String message;

    StructuralLearningProgressInfo(String message) {
        this.message = message;
    }

    /**
     * Gets a description of the current step.
     */
    public final String getMessage() {
        return this.message;
    }
}
