package com.selreto;

/**
 * The role a variable plays in a network.
 */
public enum VariableKind {
    /**
     * A random variable with a probability distribution.
     */
    PROBABILITY,

    /**
     * A decision, whose states are chosen.
     */
    DECISION,

    /**
     * A utility, whose value is to be maximized.
     */
    UTILITY,

    /**
     * A function of other variables.
     */
    FUNCTION
}
