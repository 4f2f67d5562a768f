package com.selreto;

/**
 * How variables are eliminated when a distribution is marginalized.
 */
public enum PropagationMethod {
    /**
     * Sum over the eliminated variables.
     */
    SUM,

    /**
     * Take the maximum over the eliminated variables.
     */
    MAX
}
