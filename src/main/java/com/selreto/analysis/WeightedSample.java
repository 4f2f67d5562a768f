/*
 * Holds one sampled value vector with its weight, keeping the log probability in offset.
 */
package com.selreto.analysis;

final class WeightedSample {
    public WeightedSample(double[] value, boolean[] missing, double logProbability, double weight)
    {
        this.values =  value;
        this.offset =  logProbability;
        this.weight =  weight;
    }

    public double[] values;
    public double offset;
    public double weight;
}
