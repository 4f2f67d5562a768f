package com.selreto.learning.parameters;

/**
 * Prior counts added to the statistics of each learned distribution.
 */
public final class Priors {

    private double discrete = 1.0;

    private double continuous = 1.0;

    private double simpleVariance = 0.0;

    private boolean includeGlobalCovariance;

    private DiscretePriorMethod discretePriorMethod = DiscretePriorMethod.UNIFORM;

    /**
     * Gets the prior count spread over the cells of each discrete table; the default is 1. With 0
     * the learned probabilities are the data's frequencies.
     */
    public final double getDiscrete() {
        return discrete;
    }

    public final void setDiscrete(double value) {
        discrete = value;
    }

    /**
     * Gets the prior weight spread over the cells of each Gaussian; the default is 1.
     */
    public final double getContinuous() {
        return continuous;
    }

    public final void setContinuous(double value) {
        continuous = value;
    }

    /**
     * Gets the prior variance; the default is 0.
     */
    public final double getSimpleVariance() {
        return simpleVariance;
    }

    public final void setSimpleVariance(double value) {
        simpleVariance = value;
    }

    /**
     * Gets whether the covariances of the whole data take part in the prior; the default is false.
     */
    public final boolean getIncludeGlobalCovariance() {
        return includeGlobalCovariance;
    }

    public final void setIncludeGlobalCovariance(boolean value) {
        includeGlobalCovariance = value;
    }

    /**
     * Gets how the discrete prior is spread over the cells; the default is UNIFORM.
     */
    public final DiscretePriorMethod getDiscretePriorMethod() {
        return discretePriorMethod;
    }

    public final void setDiscretePriorMethod(DiscretePriorMethod value) {
        discretePriorMethod = value;
    }

    /**
     * Returns a copy.
     */
    final Priors copy() {
        Priors result = new Priors();
        result.discrete = discrete;
        result.continuous = continuous;
        result.simpleVariance = simpleVariance;
        result.includeGlobalCovariance = includeGlobalCovariance;
        result.discretePriorMethod = discretePriorMethod;
        return result;
    }
}
