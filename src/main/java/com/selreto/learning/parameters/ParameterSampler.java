/*
 * Picks representative value vectors for each table by repeated weighted sampling over a stream of
 * count tables. iterateSampling starts from one drawn vector per table and runs five rounds:
 * accumulateWeights sums each count's minimumCost against the current vectors, and
 * accumulateWeightsSamples keeps counts with probability scaled by those sums, appending them to
 * the vector set. buildTables then gives each count's weight to its nearest vector. SourceAdapter
 * opens a fresh cursor for every full pass, and the instance part wraps a Table built from a
 * distribution's sorted variables.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects representative parameter tables from weighted counts by iterative sampling.
 *
 */
class ParameterSampler {
    /**
     * Built from the distribution's sorted variables and used only by the size, get and set
     * forwarders.
     */
    private Table table;

    /**
     * Each method opens its own cursor and closes it in finally, because every step reads the
     * whole source once; the source must therefore support being opened repeatedly.
     */
    static final class SourceAdapter implements ParameterLearner {
        private CursorSource<Counts[][]> source;

        public SourceAdapter(CursorSource<Counts[][]> source) {
            this.source = source;
        }

        private Cursor<Counts[][]> openSource() {
            return source.open();
        }

        @Override
        public final Double[][][] initialTables(RandomNumberGenerator rng) {
            Cursor<Counts[][]> cursor = openSource();
            try {
                return drawInitialTables(cursor, rng);
            } finally {
                cursor.close();
            }
        }

        @Override
        public final double[] accumulateWeights(int[] sampleSizes, Double[][][] samples) {
            Cursor<Counts[][]> cursor = openSource();
            try {
                return ParameterSampler.accumulateWeights(cursor, sampleSizes, samples);
            } finally {
                cursor.close();
            }
        }

        @Override
        public final Double[][][] sampleCounts(int[] sampleSizes, RandomNumberGenerator rng, Double[][][] samples,
                                               double[] totals) {
            Cursor<Counts[][]> cursor = openSource();
            try {
                return accumulateWeightsSamples(cursor, sampleSizes, rng, samples, totals);
            } finally {
                cursor.close();
            }
        }

        @Override
        public final Counts[][] buildTables(Double[][][] means) {
            Cursor<Counts[][]> cursor = openSource();
            try {
                return ParameterSampler.buildTables(cursor, means);
            } finally {
                cursor.close();
            }
        }
    }

    public static Counts[][] sampleFromSource(CursorSource<Counts[][]> source1, int[] sampleSizes,
                                              RandomNumberGenerator rng) {
        return iterateSampling(
            new SourceAdapter(source1),
            5, sampleSizes, rng);
    }

    public static Counts[][] sample(ParameterLearner source, int[] sampleSizes, RandomNumberGenerator rng) {
        return iterateSampling(
            source,
            5, sampleSizes, rng);
    }

    /**
     * The vector set grows every round, because newly kept counts are appended to the current
     * vectors rather than replacing them.
     */
    private static Counts[][] iterateSampling(ParameterLearner source, int iterations, int[] sampleSizes,
                                              RandomNumberGenerator rng) {
        Double[][][] means = source.initialTables(rng);

        for (int i = 0; i < iterations; i++) {
            double[] totals = source.accumulateWeights(sampleSizes, means);

            Double[][][] temp = source.sampleCounts(sampleSizes, rng, means,
                totals);

            means = concatTables(means, temp);
        }

        return source.buildTables(means);
    }

    /**
     * Joins per-table rows with a's rows first and b's after; rows are shared, not copied, and b
     * must have at least as many tables as a.
     */
    private static Double[][][] concatTables(Double[][][] a, Double[][][] b) {
        final int nTables = a.length;
        Double[][][] temp = new Double[nTables][][];
        for (int i = 0; i < nTables; i++) {
            Double[][] a1 = a[i];
            Double[][] b1 = b[i];
            temp[i] = new Double[a1.length + b1.length][];
            for (int j = 0; j < a1.length; j++) {
                temp[i][j] = a1[j];
            }
            for (int k = 0; k < b1.length; k++) {
                temp[i][k + a1.length] = b1[k];
            }
        }
        return temp;
    }

    /**
     * Calls weightedSample with size 1 and Counts::getWeight, then keeps the values of element 0
     * of each table's result as that table's only starting vector.
     */
    public static Double[][][] drawInitialTables(Cursor<Counts[][]> cursor, RandomNumberGenerator rng) {
        Counts[][] sample = LearningHelpers.weightedSample(
            cursor, Counts::getWeight, 1, rng, Counts[]::new, Counts[][]::new);

        Double[][][] samples = new Double[sample.length][][];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = new Double[][] { sample[i][0].getValues() };
        }

        return samples;
    }

    /**
     * Each count is kept with probability 2 * sampleSize * cost / total, so the expected number
     * kept per table is about twice its sample size; with sampleSizes[i] = 10, roughly 20 vectors
     * are added, fewer where the probability exceeds 1 and is capped. The totals must come from
     * accumulateWeights over the same samples.
     */
    public static Double[][][] accumulateWeightsSamples(Cursor<Counts[][]> cursor, int[] sampleSizes,
                                                        RandomNumberGenerator rng,
                                                        Double[][][] samples, double[] totals) {
        final int nTables = sampleSizes.length;
        List<List<Double[]>> l = new ArrayList<>(nTables);
        for (int i = 0; i < nTables; i++) {
            l.add(new ArrayList<>());
        }

        // The stats grid is built once from the current vectors and reused for every minimumCost
        // call in this pass.
        SumAccumulator[][] stats = WeightedVector.buildStatsGrid(samples);

        // keep each count with a probability proportional to its weight
        while (cursor.moveNext()) {
            Counts[][] counts = cursor.current();

            for (int i = 0; i < counts.length; i++) {
                Counts[] counts1 = counts[i];
                for (Counts count : counts1) {
                    double r = WeightedVector.minimumCost(count, count.getWeight(), samples[i], stats[i]);
                    r = r * 2;
                    r = r * sampleSizes[i];
                    r = r / totals[i];
                    boolean add = rng.nextDouble() < r;
                    if (add) {
                        l.get(i).add(count.getValues());
                    }
                }
            }
        }

        Double[][][] temp = new Double[nTables][][];

        for (int i = 0; i < nTables; i++) {
            temp[i] = l.get(i).toArray(new Double[l.get(i).size()][]);
        }

        return temp;
    }

    /**
     * Sums minimumCost over all counts of each table; these sums become the denominators that
     * scale the keep probabilities in accumulateWeightsSamples.
     */
    public static double[] accumulateWeights(Cursor<Counts[][]> cursor, int[] sampleSizes, Double[][][] samples) {
        SumAccumulator[][] stats = WeightedVector.buildStatsGrid(samples);

        double[] totals = new double[sampleSizes.length];
        while (cursor.moveNext()) {
            Counts[][] counts = cursor.current();

            for (int i = 0; i < counts.length; i++) {
                Counts[] counts1 = counts[i];
                for (Counts count : counts1) {
                    double r = WeightedVector.minimumCost(count, count.getWeight(), samples[i], stats[i]);
                    totals[i] += r;
                }
            }
        }

        return totals;
    }

    /**
     * Assigns each count's weight to the vector it is nearest to, so a vector that no count lands
     * on ends with weight 0; each result pairs a vector with its summed weight.
     */
    public static Counts[][] buildTables(Cursor<Counts[][]> cursor, Double[][][] samples) {
        double[][] weights = new double[samples.length][];

        for (int i = 0; i < samples.length; i++) {
            weights[i] = new double[samples[i].length];
        }

        SumAccumulator[][] stats = WeightedVector.buildStatsGrid(samples);

        // add the weight of each count to its nearest sample
        while (cursor.moveNext()) {
            Counts[][] counts = cursor.current();

            // One-element array used as an out parameter: findNearest writes the chosen index into
            // slot 0.
            int[] nearestState = new int[1];

            for (int i = 0; i < counts.length; i++) {
                Counts[] counts1 = counts[i];
                for (Counts count : counts1) {
                    // The nearest vector is searched with weight 1.0, while the count's real
                    // weight is what gets added to that vector's total.
                    WeightedVector.findNearest(count, 1.0, samples[i], nearestState, 0, stats[i]);

                    weights[i][nearestState[0]] += count.getWeight();
                }
            }
        }

        Counts[][] temp = new Counts[samples.length][];

        for (int i = 0; i < temp.length; i++) {
            double[] t = weights[i];
            temp[i] = new Counts[t.length];
            for (int j = 0; j < temp[i].length; j++) {
                Double[] t1 = samples[i][j];
                temp[i][j] = new WeightedVector(t1, t[j]);
            }
        }

        return temp;
    }

    /**
     * Only the distribution's sorted variables are taken, so the new table starts independent of
     * the distribution's stored values.
     */
    public ParameterSampler(Distribution distribution) {
        this.table = new Table(distribution.getTable().getSortedVariables());
    }

    public int size() {
        return table.size();
    }

    public double get(int index) {
        return table.get(index);
    }

    public void set(int index, double value) {
        table.set(index, value);
    }
}
