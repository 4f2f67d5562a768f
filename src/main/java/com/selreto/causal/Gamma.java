/*
 * Gamma density for expressions, parameterised by shape and scale. Both public methods reject a
 * non-positive shape or scale and then pass the rate 1/scale to a shared log-density routine. Pdf
 * exponentiates that result. For example, x = 1, shape = 2 and scale = 1 give 1·log 1 − 1 + 2·log
 * 1 − logGamma(2) = −1, so Pdf returns e⁻¹ ≈ 0.368.
 */
package com.selreto.causal;

@ExpressionTypePresent
final class Gamma {

    public static @ExpressionMemberPresent double Pdf(double x, double shape, double scale) {

        if (shape <= 0) {
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        }

        if (scale <= 0) {
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
        }

        return Math.exp(computeLogPdf(x, shape, 1 / scale));
    }

    public static @ExpressionMemberPresent double LogPdf(double x, double shape, double scale) {

        if (shape <= 0) {
            throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
        }

        if (scale <= 0) {
            throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
        }

        return computeLogPdf(x, shape, 1 / scale);
    }

    private static double computeLogPdf(double x, double shape, double rate) {

        // Negative x is rejected here, after the parameter checks in the callers.
        if (x < 0) {
            throw new IllegalArgumentException("x: Gamma pdf value cannot be negative.");
        }

        // An infinite x with a positive rate gives a log-density of −∞, which makes Pdf return 0.
        if (x > Double.MAX_VALUE) {
            if (rate > 0) {
                return -x;
            }

            if (rate < 0) {
                return x;
            }
        }

        // asymptotic form for a very large shape
        if (shape > 1e10 && bothPositive(shape, rate)) {
            double scale = (shape - 1) / rate;
            double tmp = x / scale;

            if (tmp > Double.MAX_VALUE) {
                return Double.NEGATIVE_INFINITY;
            }

            return (shape - 1) * (Math.log(tmp) + (1 - tmp)) + (0.5 + (0.5 / shape)) / shape + Math.log(rate) - 0.5 * Math.log(shape);
        }

        double result = 0;

        // Skipping this term when the shape is 1 avoids 0 · log(0) = NaN at x = 0.
        if (shape != 1) {
            result += (shape - 1) * Math.log(x);
        }

        // Skipping this term when x or the rate is zero avoids a 0 · ∞ product.
        if (rate != 0 && x != 0) {
            result -= x * rate;
        }

        if (bothPositive(shape, rate)) {
            // Adds the normalising term shape·log(rate) − logGamma(shape).
            result += shape * Math.log(rate) - SpecialFunctions.logGamma(shape);
        }

        return result;
    }

    private static boolean bothPositive(double shape, double rate) {
        if (shape > 0 && rate > 0) {
            return true;
        }
        return false;
    }

}
