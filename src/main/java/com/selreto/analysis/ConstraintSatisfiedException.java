package com.selreto.analysis;

/**
 * Thrown by {@link ParameterTuning} when the current probability already meets the constraint, so
 * there is nothing to tune.
 */
public final class ConstraintSatisfiedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public ConstraintSatisfiedException() {
    }
}
