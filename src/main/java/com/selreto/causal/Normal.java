/*
 * Normal density for expressions, plus an instance form that stores a mean and variance as
 * precision (1/variance) and precision times mean. The static Pdf and LogPdf work directly from
 * mean and variance and do not touch those fields.
 */
package com.selreto.causal;

@ExpressionTypePresent
final class Normal {
    
    /**
     * In the degenerate case precisionMean holds the mean itself, not precision times mean.
     */
    private void setDegenerate(double value) {
        this.precision = Double.POSITIVE_INFINITY;
        this.precisionMean = value;
    }

    /**
     * For example, mean 2 and variance 0.5 give precision 2 and precisionMean 4.
     */
    public Normal(double mean, double variance) {

        if (variance <= 0) {
            throw new IllegalArgumentException("variance: Variance must be positive.");
        }

        precision = 0;
        precisionMean = 0;

        if (variance == 0 || Double.isInfinite(mean)) {
            setDegenerate(mean);
        } else {
            double newPrecision = 1 / variance;
            double newPrecisionMean = newPrecision * mean;
            // A tiny variance such as 1e-310 makes 1/variance overflow to +∞, so the result is
            // stored as degenerate at the mean.
            if (newPrecision > Double.MAX_VALUE) {
                setDegenerate(mean);
            } else if (Math.abs(newPrecisionMean) > Double.MAX_VALUE) {
                precisionMean = Math.signum(mean) * Double.MAX_VALUE;
                precision = precisionMean / mean;
            } else {
                precision = newPrecision;
                precisionMean = newPrecisionMean;
            }

        }

    }

    public final boolean isProper() {
        if (precision > 0) {
            return true;
        }

        return false;
    }

    public double precision;

    public double precisionMean;

    public final boolean isInfinitePrecision() {
        if (precision == Double.POSITIVE_INFINITY) {
            return true;
        }

        return false;
    }
    
       public static @ExpressionMemberPresent double Pdf(double x, double mean, double variance) {

        return Math.exp(computeLogPdf(x, mean, variance));
    }

    public static @ExpressionMemberPresent double LogPdf(double x, double mean, double variance) {

        return computeLogPdf(x, mean, variance);
    }

    /**
     * For example, x = 1, mean 0 and variance 1 give −0.5·(0 + 1) − 0.919 = −1.419.
     */
    private static double computeLogPdf(double x, double mean, double variance) {

        if (variance <= 0) {
            throw new IllegalArgumentException("variance: Variance must be positive.");
        }

        // point mass distribution
        if (variance == 0) {
            if (x == mean) {
                return 0;
            }
            return Double.NEGATIVE_INFINITY;
        }

        // An infinite variance returns 0 before the main formula runs.
        if (CausalUtils.isPositiveInfinity(variance)) {
            return 0;
        }

        if (variance > 0) {
            double residual = x - mean;
            // 0.9189385332046728 is log(2 * pi) / 2
            return -0.5 * (Math.log(variance) + residual * residual / variance) - 0.9189385332046728;
        } else {
            // improper distribution
            return (mean - 0.5 * x) * x / variance;
        }
    }
    
}
