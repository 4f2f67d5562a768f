package com.selreto.learning.structure;

/**
 * What happens when a {@link LinkConstraint} cannot be met.
 */
public enum LinkConstraintFailureMode {
    /**
     * Learning throws an exception.
     */
    THROW_EXCEPTION,

    /**
     * The constraint is skipped.
     */
    IGNORE
}
