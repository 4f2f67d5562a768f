package com.selreto.analysis;

/**
 * Weighted running mean and weighted population variance.
 */
final class RunningStatistics
{
    public double totalWeight;
    public Double mean;
    public Double variance;

    public final void add(double value, double weight)
    {
        // Zero weights are ignored, so they neither set the first mean nor change totalWeight.
        if (weight == 0.0)
        {
            return;
        }
        if (weight < 0.0)
        {
            throw new IllegalArgumentException("Negative weights not supported");
        }

        if (mean == null)
        {
            mean = value;
            variance = 0.0;
        }
        else
        {
            double denominator = totalWeight + weight;
            double newDifferenceRatio = weight / denominator;
            double previousDifferenceRatio = totalWeight / denominator;

            // Used in intermediate terms
            double initialDifference = value - mean;
            double difference1 = initialDifference * newDifferenceRatio;

            // For example, with mean 2 at weight 1, adding 4 at weight 1 gives ratio 0.5, mean 3
            // and variance 0.5 * (0 + 1 * 2) = 1.
            mean = mean + newDifferenceRatio * initialDifference;

            variance = previousDifferenceRatio * (variance + difference1 * initialDifference);
        }

        totalWeight += weight;
    }
}
