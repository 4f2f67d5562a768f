package com.selreto.data;

/**
 * A result of testing a learned network on the test partition of a fold.
 */
public interface CrossValidationTestResult {

    /**
     * Gets the result.
     */
    Object getValue();

    /**
     * Gets the sum of the weights of the cases tested.
     */
    double getWeightedCaseCount();

    /**
     * Gets the result as a number, or null when it has none.
     */
    Double numericValue();
}
