package com.selreto;

/**
 * The order of a parent's states in a noisy model, from the state that has no effect.
 */
public enum NoisyOrder {
    /**
     * The first state has no effect.
     */
    ASCENDING,

    /**
     * The last state has no effect.
     */
    DESCENDING
}
