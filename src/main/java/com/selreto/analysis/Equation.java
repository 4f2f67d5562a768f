package com.selreto.analysis;

/**
 * One linear equation: the coefficients times the unknowns give the value.
 */
final class Equation {

    public double[] coefficients;
    public double value;

    public Equation(double[] coefficients, double value) {
        this.coefficients = coefficients;
        this.value = value;
    }
}
