package com.selreto.learning.parameters;

/**
 * The result of parameter learning.
 */
public final class ParameterLearningOutput {

    private double weightedCaseCount;

    private long caseCount;

    private int seed;

    private int iterationCount;

    private boolean converged;

    private Double logLikelihood;

    private Double bic;

    /**
     * Gets the sum of the case weights.
     */
    public final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    public final void setWeightedCaseCount(double value) {
        weightedCaseCount = value;
    }

    /**
     * Gets the number of cases read.
     */
    public final long getCaseCount() {
        return caseCount;
    }

    public final void setCaseCount(long value) {
        caseCount = value;
    }

    /**
     * Gets the seed used for random numbers, so a run can be repeated.
     */
    public final int getSeed() {
        return seed;
    }

    public final void setSeed(int value) {
        seed = value;
    }

    /**
     * Gets the number of iterations run.
     */
    public final int getIterationCount() {
        return iterationCount;
    }

    public final void setIterationCount(int value) {
        iterationCount = value;
    }

    /**
     * Gets whether the iterations converged within the tolerance.
     */
    public final boolean getConverged() {
        return converged;
    }

    public final void setConverged(boolean value) {
        converged = value;
    }

    /**
     * Gets the log-likelihood of the data under the learned distributions, or null when
     * statistics are not calculated.
     */
    public final Double getLogLikelihood() {
        return logLikelihood;
    }

    public final void setLogLikelihood(Double value) {
        logLikelihood = value;
    }

    /**
     * Gets the Bayesian information criterion of the learned network, or null when statistics are
     * not calculated.
     */
    public final Double getBic() {
        return bic;
    }

    public final void setBic(Double value) {
        bic = value;
    }

    /**
     * Returns a copy.
     */
    public final ParameterLearningOutput copy() {
        ParameterLearningOutput result = new ParameterLearningOutput();
        result.weightedCaseCount = weightedCaseCount;
        result.caseCount = caseCount;
        result.seed = seed;
        result.iterationCount = iterationCount;
        result.converged = converged;
        result.logLikelihood = logLikelihood;
        result.bic = bic;
        return result;
    }
}
