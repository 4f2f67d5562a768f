/*
 * Dense Counts vector backed by a Double array and a weight, plus static helpers that measure a
 * weighted Euclidean distance from a Counts vector to each mean in a set and find the smallest. A
 * null on either side of an entry adds nothing to the distance. A SumAccumulator built for each
 * mean caches its squared entries and their total, which is the mean's distance from an all-zero
 * vector. This lets sparse NonZeroVector inputs be scored by touching only their stored entries,
 * while any other Counts takes the full dense loop.
 */
package com.selreto.learning.parameters;

import java.util.Map;

class WeightedVector implements Counts {
    /**
     * Scans every mean in order and writes the winning index to argMinOut[0], returning its
     * distance. Ties keep the lower index. cs and argMinData must be parallel and non-empty,
     * because element 0 seeds the minimum.
     */
    public static double findNearest(Counts counts, double weightFc, Double[][] cs, int[] argMinOut, int startAmi, SumAccumulator[] argMinData) {
        int ami = 0;
        double minD2 = distanceWithStats(counts, weightFc, cs[0], argMinData[0]);
        for (int i = 1; i < cs.length; i++) {
            {
                {
                    double d2 = distanceWithStats(counts, weightFc, cs[i], argMinData[i]);
                    if (d2 < minD2) {
                        minD2 = d2;
                        ami = i;
                    }
                }
            }
        }
        argMinOut[0] = ami;
        return minD2;
    }

    /**
     * Each cached value is the mean entry squared, with null entries giving 0. For example, a mean
     * {1, null, 3} gives values {1, 0, 9} and sumSq 10.
     */
    private static SumAccumulator toStats(Double[] cs) {
        double[] values = new double[cs.length];
        double sumSq = 0;
        for (int i = 0; i < values.length; i++) {
            {
                {
                    double v = WeightedVector.squaredDifference(0.0, cs[i]);
                    values[i] = v;
                    sumSq += v;
                }
            }
        }
        SumAccumulator stats = new SumAccumulator();
        stats.values = values;
        stats.sumSq = sumSq;
        return stats;
    }

    /**
     * Builds one row of SumAccumulators for each group of means, matching the shape of cgs.
     */
    public static SumAccumulator[][] buildStatsGrid(Double[][][] cgs) {
        SumAccumulator[][] result = new SumAccumulator[cgs.length][];
        for (int i = 0; i < result.length; i++) {
            {
                {
                    Double[][] cs = cgs[i];
                    result[i] = new SumAccumulator[cs.length];
                    for (int j = 0; j < cs.length; j++) {
                        {
                            {
                                Double[] c = cs[j];
                                result[i][j] = toStats(c);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static SumAccumulator[] buildStatsRow(Double[][] cgc) {
        SumAccumulator[] result = new SumAccumulator[cgc.length];
        for (int i = 0; i < cgc.length; i++) {
            {
                {
                    result[i] = toStats(cgc[i]);
                }
            }
        }
        return result;
    }

    /**
     * Same scan as findNearest, but it returns only the smallest distance and not its index.
     */
    public static double minimumCost(Counts doc, double weightFc, Double[][] cs, SumAccumulator[] argMinData) {
        int ami = 0;
        double minD2 = distanceWithStats(doc, weightFc, cs[ami], argMinData[ami]);
        for (int i = ami + 1; i < cs.length; i++) {
            {
                {
                    double d2 = distanceWithStats(doc, weightFc, cs[i], argMinData[i]);
                    if (d2 < minD2) {
                        minD2 = d2;
                    }
                }
            }
        }
        return minD2;
    }

    /**
     * Dense path: it walks doc.size() entries, so the mean must be at least that long.
     */
    private static double distance(Counts doc, double weightF, Double[] mean) {
        double sumSq = 0;
        for (int i = 0; i < doc.size(); i++) {
            {
                {
                    double ds = WeightedVector.squaredDifference(doc.valueAt(i), mean[i]);
                    sumSq += ds;
                }
            }
        }
        if (sumSq < 0.0) {
            if (sumSq < -1.0E-06) {
                throw new IllegalStateException("Negative sum sq detected");
            } else {
                sumSq = 0.0;
            }
        }
        return scaleSqrt(sumSq, weightF);
    }

    /**
     * Starting from the mean's distance to zero, each stored entry swaps its zero-term for the
     * real term. For example, with cached sumSq 10 and values {1, 0, 9}, a doc entry 2 at slot 2
     * against mean 3 gives 10 - 9 + 1 = 2. Entries stored as null contribute nothing.
     */
    private static double distanceWithStats(Counts doc, double weightF, Double[] mean, SumAccumulator stats) {
        NonZeroVector dense = (doc instanceof NonZeroVector) ? ((NonZeroVector) doc) : null;
        if (dense != null) {
            // Start from the distance to an all-zero vector and correct only the non-zero entries.
            double sumSq = stats.sumSq;
            for (Map.Entry<Integer, Double> kv : dense.getNonZeros().entrySet()) {
                {
                    {
                        int k = kv.getKey();
                        Double docValue = kv.getValue();
                        Double meanValue = mean[k];
                        double v = stats.values[k];
                        sumSq = sumSq - v;
                        double ds = WeightedVector.squaredDifference(docValue, meanValue);
                        sumSq = sumSq + ds;
                    }
                }
            }
            // Subtracting cached terms can leave small rounding below zero. Values down to -1e-6
            // are clamped to 0, and anything lower is rejected.
            if (sumSq < 0.0) {
                if (sumSq < -1.0E-06) {
                    throw new IllegalStateException("Negative sum sq detected");
                } else {
                    sumSq = 0;
                }
            }
            double result = scaleSqrt(sumSq, weightF);
            if (Double.isNaN(result)) {
                throw new IllegalStateException("NaN detected");
            }
            return result;
        }
        return distance(doc, weightF, mean);
    }

    /**
     * Takes the square root and then multiplies by the weight. For example, a sum of 4 with weight
     * 0.5 gives 1.0.
     */
    private static double scaleSqrt(double sumSq, double weightF) {
        double d = Math.sqrt(sumSq);
        double result = d * weightF;
        return result;
    }

    private static double squaredDifference(Double value, Double mean) {
        if ((value != null) && (mean != null)) {
            double delta = value - mean;
            return delta * delta;
        } else {
            return 0.0;
        }
    }

    private Double[] values;
    private double weight;

    /**
     * Keeps the given array itself, so later changes to it show through getValues() and valueAt().
     */
    public WeightedVector(Double[] values, double weight) {
        this.weight = weight;
        this.values = values;
    }

    @Override
    public Double[] copyValues() {
        // Returns a new array of the same length holding the same Double elements.
        Double[] result = new Double[getValues().length];
        System.arraycopy(getValues(), 0, result, 0, getValues().length);
        return result;
    }

    public Double[] getValues() {
        return this.values;
    }

    @Override
    public double getWeight() {
        return this.weight;
    }

    @Override
    public int size() {
        return getValues().length;
    }

    @Override
    public Double valueAt(int index) {
        return getValues()[index];
    }
}
