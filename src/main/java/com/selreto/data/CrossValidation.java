package com.selreto.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * K-fold cross-validation over partitioned data.
 */
public final class CrossValidation {

    private CrossValidation() {
    }

    /**
     * Runs k-fold cross-validation. For each fold k, in order, a network is learned on all
     * partitions but k and then tested on partition k; the results of all folds are then combined
     * into each score.
     *
     * @param partitionCount The number of partitions, which is the number of folds.
     * @param scoreCount The number of scores to combine; 0 for none.
     * @param actions Learns, tests and combines.
     * @return The scores, {@code combine(i, results)} for each i below scoreCount.
     */
    public static CrossValidationScore[] kFold(int partitionCount, int scoreCount, CrossValidationActions actions) {
        List<CrossValidationTestResult> results = new ArrayList<CrossValidationTestResult>();

        for (int k = 0; k < partitionCount; k++) {
            CrossValidationNetwork network = actions.learn(new DataPartitioning(k, true));
            results.addAll(Arrays.asList(actions.test(new DataPartitioning(k, false), network)));
        }

        CrossValidationTestResult[] allResults = results.toArray(new CrossValidationTestResult[results.size()]);
        CrossValidationScore[] scores = new CrossValidationScore[scoreCount];

        for (int i = 0; i < scoreCount; i++) {
            scores[i] = actions.combine(i, allResults);
        }

        return scores;
    }

    /**
     * Combines test results into one number.
     *
     * @param results The test results, each with a numeric value.
     * @param method How to combine them.
     * @return The combined value.
     */
    public static double combine(List<CrossValidationTestResult> results, CrossValidationCombineMethod method) {
        switch (method) {
            case UNWEIGHTED_SUM:
                double sum = 0;
                for (CrossValidationTestResult result : results) {
                    Double value = result.numericValue();
                    if (value == null) {
                        throw new IllegalArgumentException("A test result has no numeric value.");
                    }
                    sum += value;
                }
                return sum;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
