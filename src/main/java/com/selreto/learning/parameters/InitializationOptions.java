package com.selreto.learning.parameters;

/**
 * Options for the initialization of distributions before the first iteration of parameter
 * learning.
 */
public final class InitializationOptions {

    private InitializationMethod method = InitializationMethod.AUTO;

    private boolean initializeDistributions = true;

    private double samplingProbability = 1.0;

    private int maximumSupport = Integer.MAX_VALUE;

    /**
     * Gets the initialization method; the default is AUTO.
     */
    public final InitializationMethod getMethod() {
        return method;
    }

    public final void setMethod(InitializationMethod value) {
        method = value;
    }

    /**
     * Gets whether learned distributions are initialized, unless a distribution specification says
     * otherwise; the default is true. Without initialization learning starts from the current
     * distributions.
     */
    public final boolean getInitializeDistributions() {
        return initializeDistributions;
    }

    public final void setInitializeDistributions(boolean value) {
        initializeDistributions = value;
    }

    /**
     * Gets the probability with which sampling initialization uses each record after the first
     * hundred; the default is 1, every record.
     */
    public final double getSamplingProbability() {
        return samplingProbability;
    }

    public final void setSamplingProbability(double value) {
        samplingProbability = value;
    }

    /**
     * Gets the count past which sampling initialization adds no more to a cell; the default is
     * Integer.MAX_VALUE, no limit.
     */
    public final int getMaximumSupport() {
        return maximumSupport;
    }

    public final void setMaximumSupport(int value) {
        maximumSupport = value;
    }

    /**
     * Returns a copy.
     */
    final InitializationOptions copy() {
        InitializationOptions result = new InitializationOptions();
        result.method = method;
        result.initializeDistributions = initializeDistributions;
        result.samplingProbability = samplingProbability;
        result.maximumSupport = maximumSupport;
        return result;
    }
}
