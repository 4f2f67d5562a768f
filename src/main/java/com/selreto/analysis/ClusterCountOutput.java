package com.selreto.analysis;

import java.util.List;

/**
 * The output of {@link ClusterCount#detect}: the scores in the order of the cluster counts given,
 * and sorted from the highest score to the lowest.
 */
public final class ClusterCountOutput {

    private final List<ClusterScore> scores;

    private final List<ClusterScore> sortedScores;

    /**
     * Creates the output.
     *
     * @param scores The scores in the order of the cluster counts given.
     * @param sortedScores The scores from highest to lowest.
     */
    public ClusterCountOutput(List<ClusterScore> scores, List<ClusterScore> sortedScores) {
        this.scores = scores;
        this.sortedScores = sortedScores;
    }

    /**
     * Gets the scores in the order of the cluster counts given.
     */
    public final List<ClusterScore> getScores() {
        return scores;
    }

    /**
     * Gets the scores from highest to lowest.
     */
    public final List<ClusterScore> getSortedScores() {
        return sortedScores;
    }
}
