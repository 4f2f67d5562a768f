package com.selreto.analysis;

/**
 * The cross validation score of one cluster count.
 */
public final class ClusterScore {

    private final int clusterCount;

    private final double score;

    /**
     * Creates a score.
     *
     * @param clusterCount The number of clusters.
     * @param score The median over runs of the summed test log-likelihood.
     */
    public ClusterScore(int clusterCount, double score) {
        this.clusterCount = clusterCount;
        this.score = score;
    }

    /**
     * Gets the number of clusters.
     */
    public final int getClusterCount() {
        return clusterCount;
    }

    /**
     * Gets the score; higher is better.
     */
    public final double getScore() {
        return score;
    }
}
