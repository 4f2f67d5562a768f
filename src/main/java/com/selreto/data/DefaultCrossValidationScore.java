package com.selreto.data;

/**
 * The default {@link CrossValidationScore}: a number alone.
 */
public final class DefaultCrossValidationScore implements CrossValidationScore {

    private final double score;

    /**
     * Initializes an instance holding the specified score.
     */
    public DefaultCrossValidationScore(double score) {
        this.score = score;
    }

    @Override
    public final double getScore() {
        return score;
    }
}
