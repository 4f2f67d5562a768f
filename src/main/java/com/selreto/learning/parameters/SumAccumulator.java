package com.selreto.learning.parameters;

/**
 * Sum accumulator, holding a total and an array of values.
 */
final class SumAccumulator {
    /**
     * Public fields with no checks; values is null until assigned.
     */
    public double sumSq;
    public double[] values;
}
