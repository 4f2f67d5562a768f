package com.selreto.data;

/**
 * The default {@link CrossValidationTestResult}.
 */
public final class DefaultCrossValidationTestResult implements CrossValidationTestResult {

    private final double weightedCaseCount;

    private final Object value;

    private final Double numericValue;

    /**
     * Initializes a test result.
     *
     * @param weightedCaseCount The sum of the weights of the cases tested.
     * @param value The result.
     * @param numericValue The result as a number, or null.
     */
    public DefaultCrossValidationTestResult(double weightedCaseCount, Object value, Double numericValue) {
        this.weightedCaseCount = weightedCaseCount;
        this.value = value;
        this.numericValue = numericValue;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    @Override
    public final Double numericValue() {
        return numericValue;
    }
}
