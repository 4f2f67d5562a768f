package com.selreto.learning.structure;

/**
 * A normal distribution with a given mean and standard deviation.
 */
final class NormalDistribution
{
    private final double mean;
    private final double standardDeviation;

    NormalDistribution(double mean, double standardDeviation)
    {
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }

    /**
     * The probability of a value above x: ½·erfc((x − mean) / (sd·√2)).
     */
    public final double tailProbability(double x)
    {
        return 0.5 * SpecialFunctions.erfc((x - mean) / (standardDeviation * Math.sqrt(2.0)));
    }
}
