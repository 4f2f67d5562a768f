package com.selreto.learning.parameters;

import com.selreto.Distribution;

/**
 * The state of parameter learning after an iteration.
 */
public final class ParameterLearningProgressInfo {

    private Double logLikelihood;

    private Double maximumChange;

    private int iterationCount;

    private Distribution[][] distributions;

    /**
     * Gets the log-likelihood of the data under the distributions the iteration started from, or
     * null when it is not computed.
     */
    public final Double getLogLikelihood() {
        return logLikelihood;
    }

    public final void setLogLikelihood(Double value) {
        logLikelihood = value;
    }

    /**
     * Gets the largest change of a parameter in the iteration, or null before the first.
     */
    public final Double getMaximumChange() {
        return maximumChange;
    }

    public final void setMaximumChange(Double value) {
        maximumChange = value;
    }

    /**
     * Gets the number of iterations done.
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    public final void setIterationCount(int value) {
        iterationCount = value;
    }

    /**
     * Gets copies of the distributions, indexed by node then distribution, when monitored, else
     * null.
     */
    public final Distribution[][] getDistributions() {
        return distributions;
    }

    public final void setDistributions(Distribution[][] value) {
        distributions = value;
    }

    /**
     * Returns a copy; the distributions are shared.
     */
    public final ParameterLearningProgressInfo copy() {
        ParameterLearningProgressInfo result = new ParameterLearningProgressInfo();
        result.logLikelihood = logLikelihood;
        result.maximumChange = maximumChange;
        result.iterationCount = iterationCount;
        result.distributions = distributions;
        return result;
    }
}
