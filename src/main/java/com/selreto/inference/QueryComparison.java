package com.selreto.inference;

/**
 * The comparison with the base evidence computed for a query distribution.
 */
public enum QueryComparison {
    /**
     * No comparison.
     */
    NONE,
    /**
     * Compares the distribution with its value under the inference's base evidence (our choice of
     * value: the code names only NONE).
     */
    BASE_EVIDENCE
}
