/*
 * Computes the log density of the triangular distribution on [left, right] with its peak at
 * middle, with Pdf taking its exponential.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class Triangle {

    /**
     * Log probability density of the triangular distribution.
     */
    @ExpressionMemberPresent
    public static double LogPdf(double x, double left, double middle, double right) {
        if (!(left < right)) {
            throw new IllegalArgumentException("left must be less than right");
        }

        if (!(left <= middle && middle <= right)) {
            throw new IllegalArgumentException("left must be <= middle and middle must be <= right");
        }

        // Math.log(0.0) is negative infinity, so Pdf returns 0 outside the support.
        if (x < left) {
            return Math.log(0.0);
        } else if (x < middle) {
            return Math.log(2.0 * (x - left)) - Math.log((right - left) * (middle - left));
        } else if (x == middle) {
            return Math.log(2.0) - Math.log(right - left);
        } else if (x <= right) {
            return Math.log(2.0 * (right - x)) - Math.log((right - left) * (right - middle));
        } else if (x > right) {
            return Math.log(0.0);
        } else {
            // Reached only when x is NaN, since every comparison above is then false.
            throw new IllegalStateException();
        }
    }

    /**
     * Probability density of the triangular distribution.
     */
    @ExpressionMemberPresent
    public static double Pdf(double x, double left, double middle, double right) {
        return Math.exp(LogPdf(x, left, middle, right));
    }
}
