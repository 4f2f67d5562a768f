package com.selreto.inference;

/**
 * The comparison with the base evidence computed for a query distribution.
 */
public enum QueryComparison {
    /**
     * No comparison.
     */
    NONE
}
