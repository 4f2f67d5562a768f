package com.selreto.analysis;

/**
 * The sensitivity of a hypothesis to one parameter x:
 * P(e, h) = alpha·x + beta and P(e) = gamma·x + delta, so P(h | e) = (alpha·x + beta) / (gamma·x + delta).
 */
public final class SensitivityFunctionOneWay {

    private final double parameterValue;
    private final double alpha;
    private final double beta;
    private final double gamma;
    private final double delta;

    /**
     * Creates a one-way sensitivity function.
     *
     * @param parameterValue The current value of the parameter.
     * @param alpha The coefficient of x in P(e, h).
     * @param beta The constant of P(e, h).
     * @param gamma The coefficient of x in P(e).
     * @param delta The constant of P(e).
     */
    public SensitivityFunctionOneWay(double parameterValue, double alpha, double beta, double gamma, double delta) {
        this.parameterValue = parameterValue;
        this.alpha = alpha;
        this.beta = beta;
        this.gamma = gamma;
        this.delta = delta;
    }

    /**
     * Gets the current value of the parameter.
     */
    public final double getParameterValue() {
        return parameterValue;
    }

    /**
     * Gets the coefficient of x in P(e, h).
     */
    public final double getAlpha() {
        return alpha;
    }

    /**
     * Gets the constant of P(e, h).
     */
    public final double getBeta() {
        return beta;
    }

    /**
     * Gets the coefficient of x in P(e).
     */
    public final double getGamma() {
        return gamma;
    }

    /**
     * Gets the constant of P(e).
     */
    public final double getDelta() {
        return delta;
    }

    /**
     * Gets P(h | e) at the current parameter value.
     */
    public final double getProbabilityHypothesisGivenEvidence() {
        return (alpha * parameterValue + beta) / (gamma * parameterValue + delta);
    }
}
