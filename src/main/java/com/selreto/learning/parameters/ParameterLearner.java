package com.selreto.learning.parameters;

import com.selreto.RandomNumberGenerator;

/**
 * The passes over the data that sampling of cluster centres makes, run on one machine or through
 * a Distributer. Tables are indexed by family, then row, then value.
 */
interface ParameterLearner {

    /**
     * Draws one row per family, in proportion to the records' weights.
     */
    Double[][][] initialTables(RandomNumberGenerator rng);

    /**
     * Sums, per family, the weighted distances of the records to their nearest row.
     */
    double[] accumulateWeights(int[] sampleSizes, Double[][][] samples);

    /**
     * Draws more rows per family, each record with a probability in proportion to its distance to
     * the nearest row.
     */
    Double[][][] sampleCounts(int[] sampleSizes, RandomNumberGenerator rng, Double[][][] samples, double[] totals);

    /**
     * Weights each row with the records nearest to it.
     */
    Counts[][] buildTables(Double[][][] means);
}
