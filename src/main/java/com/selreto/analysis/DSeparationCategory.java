package com.selreto.analysis;

/**
 * Categories returned from the d-separation test.
 */
public enum DSeparationCategory {

    /**
     * D-Separated - implies the nodes are independent.
     */
    D_SEPARATED,

    /**
     * D-Connected - implies the nodes are not necessarily independent.
     */
    D_CONNECTED,

    /**
     * All variables of the node have hard evidence.
     */
    FULLY_INSTANTIATED,
}
