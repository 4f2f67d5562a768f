package com.selreto.data.discovery;

/**
 * A value with a weight, such as a case of data and its case weight. The value is null until set,
 * and a null value is missing; the weight is 1 until set.
 */
public final class WeightedValue {

    private Double value;

    private double weight = 1.0;

    /**
     * Creates a missing value with a weight of 1.
     */
    public WeightedValue() {
    }

    /**
     * Gets the value, or null when it is missing.
     */
    public final Double getValue() {
        return value;
    }

    public final void setValue(double value) {
        this.value = value;
    }

    /**
     * Gets the weight of the value.
     */
    public final double getWeight() {
        return weight;
    }

    public final void setWeight(double weight) {
        this.weight = weight;
    }
}
