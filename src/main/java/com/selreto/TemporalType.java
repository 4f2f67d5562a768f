package com.selreto;

/**
 * How a node takes part in time.
 */
public enum TemporalType {
    /**
     * Not temporal.
     */
    CONTEMPORAL,

    /**
     * Present only at the first time step.
     */
    INITIAL,

    /**
     * Repeated at each time step.
     */
    TEMPORAL,

    /**
     * Present only after the last time step.
     */
    TERMINAL
}
