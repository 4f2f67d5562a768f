/*
 * Stores a fixed-size vector as a map from index to value, leaving out entries equal to zero. One
 * constructor copies any Counts source and drops its zeros; the other adopts a prepared map. An
 * index absent from the map reads as 0.0 rather than as the stored default value.
 */
package com.selreto.learning.parameters;

/**
 * Vector, optimized for large vectors with many zeros.
 */
final class NonZeroVector implements Counts {
    public NonZeroVector(Counts vector) {
        defaultValue = vector.getDefaultValue();
        size = vector.size();

        nonZeros = new java.util.HashMap<>();

        for (int i = 0; i < vector.size(); i++) {
            Double term = vector.get(i);

            // Null terms are still put in the map, and get then reads them as 0.0.
            if (term != null && term == 0) continue;

            nonZeros.put(i, term);
        }
    }

    public NonZeroVector(java.util.Map<Integer, Double> nze, int sz, double defVal) {
        // The given map is stored by reference, so later changes to it show through.
        nonZeros = nze;
        size = sz;
        defaultValue = defVal;
    }

    private java.util.Map<Integer, Double> nonZeros;
    public final java.util.Map<Integer, Double> getNonZeros() {
        return nonZeros;
    }

    /**
     * Default value.
     */
    private double defaultValue;
    @Override
    public final double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public final Double[] toArray() {
        Double[] vector = new Double[this.size];
        for (int i = 0; i < this.size; i++) {
            vector[i] = get(i);
        }
        return vector;
    }

    /**
     * Size of vector.
     */
    private int size;
    @Override
    public final int size() {
        return size;
    }

    /**
     * Get value at index.
     */
    @Override
    public final Double get(int i) {
        Double term;
        if ((term = nonZeros.get(i)) != null) {
            return term;
        } else {
            return 0.0;
        }
    }
}
