/*
 * Static math helpers for expressions. Most pass straight through to java.lang.Math. The
 * two-argument Log adds checks for changing the base, and E and PI are exposed as constants.
 */
package com.selreto.causal;

@ExpressionTypePresent
final class MathProxy {

    /**
     * Only the static members are used, so there are no instances.
     */
    private MathProxy() {

    }

    public static @ExpressionMemberPresent double Pow(double a, double b) {
        return Math.pow(a, b);
    }

    public static @ExpressionMemberPresent double Max(double val1, double val2) {
        return Math.max(val1, val2);
    }

    public static @ExpressionMemberPresent double Min(double val1, double val2) {
        return Math.min(val1, val2);
    }

    public static @ExpressionMemberPresent double Sqrt(double value) {

        return Math.sqrt(value);
    }

    public static @ExpressionMemberPresent double Sin(double angle) {
        return Math.sin(angle);
    }

    public static @ExpressionMemberPresent double Sinh(double value) {
        return Math.sinh(value);
    }

    public static @ExpressionMemberPresent double Asin(double value) {
        return Math.asin(value);
    }

    public static @ExpressionMemberPresent double Cos(double value) {
        return Math.cos(value);
    }

    public static @ExpressionMemberPresent double Cosh(double value) {
        return Math.cosh(value);
    }

    public static @ExpressionMemberPresent double Acos(double value) {
        return Math.acos(value);
    }

    public static @ExpressionMemberPresent double Tan(double angle) {
        return Math.tan(angle);
    }

    public static @ExpressionMemberPresent double Tanh(double value) {
        return Math.tanh(value);
    }

    public static @ExpressionMemberPresent double Atan(double value) {
        return Math.atan(value);
    }

    public static @ExpressionMemberPresent double Atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static @ExpressionMemberPresent double Exp(double value) {
        return Math.exp(value);
    }

    public static @ExpressionMemberPresent double Abs(double value) {
        return Math.abs(value);
    }

    /**
     * As with Math.abs, Integer.MIN_VALUE comes back unchanged.
     */
    public static @ExpressionMemberPresent int Abs(int value) {
        return Math.abs(value);
    }

    public static @ExpressionMemberPresent double Ceiling(double value) {
        return Math.ceil(value);
    }

    public static @ExpressionMemberPresent double Floor(double value) {
        return Math.floor(value);
    }

    public static @ExpressionMemberPresent double Log(double value) {
        return Math.log(value);
    }

    /**
     * Computes ln(value)/ln(base); for example, Log(8, 2) = 2.079/0.693 = 3.
     */
    public static @ExpressionMemberPresent double Log(double value, double newBase) {

        // NaN inputs are returned as they are, before any other check.
        if (Double.isNaN(value)) {
            return value;
        }

        if (Double.isNaN(newBase)) {
            return newBase;
        }

        // A base of 1 would divide by ln(1) = 0.
        if (newBase == 1) {
            return Double.NaN;
        }

        // Bases 0 and +∞ give NaN unless value is 1, in which case the division runs and yields a
        // zero.
        if (value != 1 && (newBase == 0 || CausalUtils.isPositiveInfinity(newBase))) {
            return Double.NaN;
        }

        return Math.log(value) / Math.log(newBase);
    }

    public static final @ExpressionMemberPresent double E = Math.E;

    public static final @ExpressionMemberPresent double PI = Math.PI;

}
