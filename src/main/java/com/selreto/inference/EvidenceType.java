package com.selreto.inference;

/**
 * The kind of evidence a variable holds.
 */
public enum EvidenceType {
    /**
     * No evidence.
     */
    NONE,
    /**
     * A single state, or a value for a continuous variable.
     */
    HARD,
    /**
     * A likelihood over the states.
     */
    SOFT,
    /**
     * Evidence at one or more times; ask at each time for its kind.
     */
    TEMPORAL
}
