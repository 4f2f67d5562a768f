/*
 * Gamma density and log density functions for expressions. Both public methods reject a
 * non-positive shape or third argument and pass its reciprocal to computeLogPdf as a rate, so the
 * third argument acts as a scale. Pdf exponentiates the log result.
 */
package com.selreto;

@ExpressionTypePresent
final class Gamma {

    @ExpressionMemberPresent
    public static double Pdf(double x, double shape, double rateOrScale) {
        if (shape <= 0.0d)
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        if (rateOrScale <= 0.0d)
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");

        double rate;
        // A scale of 2 gives a rate of 0.5.
        rate = 1.0d / rateOrScale;

        return Math.exp(computeLogPdf(x, shape, rate));
    }

    @ExpressionMemberPresent
    public static double LogPdf(double x, double shape, double rateOrScale) {
        if (shape <= 0.0d)
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        if (rateOrScale <= 0.0d)
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");

        double rate;
        rate = 1.0d / rateOrScale;

        return computeLogPdf(x, shape, rate);
    }

    private static double computeLogPdf(double x, double shape, double rate) {
        double logPdf;

        // Negative x is rejected, but x = 0 is allowed.
        if (x < 0.0d)
            throw new IllegalArgumentException("x: Gamma pdf value cannot be negative.");

        double z;

        // Only positive infinity exceeds MAX_VALUE, so an infinite x returns negative infinity
        // when the rate is positive.
        if (x > Double.MAX_VALUE) {
            if (rate > 0.0d)
                return -x; // Gamma PDF is basically x^(a-1) e^(-rx)   (for large x, exponential term dominates) 
            if (rate < 0.0d)
                return x;
        }

        // For shapes above 1e10, z is x divided by the mode (shape - 1) / rate.
        if (shape > 1.0e10d && arePositive(shape, rate) == true) { // Can use Stirling approx
            z = x / ((shape - 1.0d) / rate);
            if (z > Double.MAX_VALUE)
                return Double.NEGATIVE_INFINITY;
            else
                logPdf = (shape - 1.0d) * (Math.log(z) + (1.0d - z)) + (0.5d + 0.5d / shape) / shape + Math.log(rate) - 0.5d * Math.log(shape);
        } else {

            logPdf = 0.0d;

            // Skipping these terms avoids NaN at x = 0; with shape 1, rate 1 and x 0 the sum is 0
            // - logGamma(1) = 0, so Pdf returns 1.
            if (shape != 1.0d)
                logPdf += (shape - 1.0d) * Math.log(x); // Contribution from x = 0^0

            if (rate != 0.0d && x != 0.0d)
                logPdf -= (rate * x); // Contribution from 0 * Infinity

            if (arePositive(shape, rate) == true)
                logPdf += (shape * Math.log(rate) - SpecialMath.logGamma(shape));
        }

        return logPdf;
    }

    private static boolean arePositive(double a, double b) {
        return (a > 0.0d) && (b > 0.0d);
    }
}
