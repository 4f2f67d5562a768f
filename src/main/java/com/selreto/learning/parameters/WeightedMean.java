/*
 * Keeps a running weighted mean as a mean and total-weight pair, updated incrementally so that no
 * weighted sum is stored.
 */
package com.selreto.learning.parameters;

/**
 * Arithmetic mean of input values weighted by input weights.
 */
final class WeightedMean {

    private double mean;
    private double weight;

    final void setValues(double mean, double weight) {

        this.mean = mean;
        this.weight = weight;
    }

    public final void merge(WeightedMean x) {

        if (x == null) {
            throw new NullPointerException();
        }

        add(x.mean, x.weight);
    }

    public final void add(double value, double weight) {

        if (weight < 0)
            throw new IllegalArgumentException("weight cannot be negative");

        // Zero weights are ignored, which also avoids 0/0 when both weights are zero.
        if (weight == 0) {
            return;
        }

        // handles zero this.weight
        double ratio = weight / (weight + this.weight);
        // Moves the mean toward value by its share of the new total: mean 2 at weight 1 plus value
        // 5 at weight 2 gives a ratio of 2/3, a mean of 4 and a weight of 3.
        this.mean += ratio * (value - this.mean);
        this.weight += weight;
    }

    public final double getMean() {
        return mean;
    }

    public final double getWeight() {
        return weight;
    }

    /**
     * Null means nothing with positive weight has been added, or setValues set the weight to zero.
     */
    public final Double getMeanIfWeighted() {
        if (weight == 0) {
            return null;
        } else {
            return mean;
        }
    }
}
