package com.selreto.data;

/**
 * The steps {@link CrossValidation#kFold} runs for each fold, and how their results are combined.
 */
public interface CrossValidationActions {

    /**
     * Learns a network from the training partitions of a fold.
     *
     * @param trainingPartitioning Selects all partitions but the fold's test partition.
     * @return The learned network.
     */
    CrossValidationNetwork learn(DataPartitioning trainingPartitioning);

    /**
     * Tests a learned network on the test partition of its fold.
     *
     * @param testPartitioning Selects the fold's test partition.
     * @param network The network learned for the fold.
     * @return The test results.
     */
    CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork network);

    /**
     * Combines the test results of all folds into one score.
     *
     * @param index The index of the score, from 0 to the score count less one.
     * @param testResults The test results of all folds, in fold order.
     * @return The score.
     */
    CrossValidationScore combine(int index, CrossValidationTestResult[] testResults);
}
