package com.selreto.analysis;

/**
 * The sensitivity of a hypothesis to two parameters x1 and x2:
 * P(e, h) = a·x1·x2 + b·x1 + c·x2 + d and P(e) = e·x1·x2 + f·x1 + g·x2 + h.
 */
public final class SensitivityFunctionTwoWay {

    private final double parameterValue1;
    private final double parameterValue2;
    private final double a;
    private final double b;
    private final double c;
    private final double d;
    private final double e;
    private final double f;
    private final double g;
    private final double h;

    /**
     * Creates a two-way sensitivity function from the current parameter values and the
     * coefficients of P(e, h) (a to d) and P(e) (e to h).
     */
    public SensitivityFunctionTwoWay(double parameterValue1, double parameterValue2,
                                     double a, double b, double c, double d,
                                     double e, double f, double g, double h) {
        this.parameterValue1 = parameterValue1;
        this.parameterValue2 = parameterValue2;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
    }

    /**
     * Gets the current value of the first parameter, x1.
     */
    public final double getParameterValue1() {
        return parameterValue1;
    }

    /**
     * Gets the current value of the second parameter, x2.
     */
    public final double getParameterValue2() {
        return parameterValue2;
    }

    /**
     * Gets the coefficient of x1·x2 in P(e, h).
     */
    public final double getA() {
        return a;
    }

    /**
     * Gets the coefficient of x1 in P(e, h).
     */
    public final double getB() {
        return b;
    }

    /**
     * Gets the coefficient of x2 in P(e, h).
     */
    public final double getC() {
        return c;
    }

    /**
     * Gets the constant of P(e, h).
     */
    public final double getD() {
        return d;
    }

    /**
     * Gets the coefficient of x1·x2 in P(e).
     */
    public final double getE() {
        return e;
    }

    /**
     * Gets the coefficient of x1 in P(e).
     */
    public final double getF() {
        return f;
    }

    /**
     * Gets the coefficient of x2 in P(e).
     */
    public final double getG() {
        return g;
    }

    /**
     * Gets the constant of P(e).
     */
    public final double getH() {
        return h;
    }
}
