package com.selreto.inference;

/**
 * Whether evidence was observed or set by an intervention.
 */
public enum InterventionType {
    /**
     * Observed evidence.
     */
    NONE,
    /**
     * Evidence set by a do intervention: the links into the variable's node are cut.
     */
    DO,
    /**
     * No intervention applies, as for the time-less evidence of a temporal node.
     */
    NOT_APPLICABLE
}
