package com.selreto.data;

/**
 * How {@link CrossValidation#combine} joins test results.
 */
public enum CrossValidationCombineMethod {
    /**
     * The sum of the numeric values, ignoring case weights.
     */
    UNWEIGHTED_SUM
}
