package com.selreto.data;

/**
 * A score combined from the test results of all folds.
 */
public interface CrossValidationScore {

    /**
     * Gets the score.
     */
    double getScore();
}
