package com.selreto.analysis;

/**
 * Thrown by {@link ParameterTuning} when no parameter value in [0, 1] meets the constraint.
 */
public final class ConstraintNotSatisfiedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public ConstraintNotSatisfiedException() {
    }
}
