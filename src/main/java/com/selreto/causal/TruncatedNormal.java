/*
 * Computes truncated normal densities for expressions. LogPdf rejects a lower bound above the
 * upper one, including NaN bounds, since the test is negated. It then wraps a fresh Normal with
 * the bounds and evaluates logPdfInternal, and Pdf takes exp of that. Outside the bounds the log
 * density is negative infinity; inside, the canonical-form log density is reduced by a normaliser
 * that includes the probability mass between the bounds.
 */
package com.selreto.causal;

/**
 * Proxy for truncated Normal distribution.
 */
@ExpressionTypePresent
final class TruncatedNormal {
    private TruncatedNormal(Normal normal, double lowerBound, double upperBound) {
        this.normal = normal;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Returns the probability density function for the specified value, mean and variance.
     */
    @ExpressionMemberPresent
    public static double Pdf(
            /* @in */ double value,
            /* @in */ double mean,
            /* @in */ double variance,
            /* @in */ double lowerBound,
            /* @in */ double upperBound) {
        return Math.exp(LogPdf(value, mean, variance, lowerBound, upperBound));
    }

    /**
     * Returns the log probability density function for the specified value, mean and variance.
     */
    @ExpressionMemberPresent
    public static double LogPdf(
            /* @in */ double value,
            /* @in */ double mean,
            /* @in */ double variance,
            /* @in */ double lowerBound,
            /* @in */ double upperBound) {
        if (!(lowerBound <= upperBound)) {
            throw new IllegalArgumentException("lowerBound must be <= upperBound.");
        }

        Normal normal = new Normal(mean, variance);

        TruncatedNormal truncatedNormal = new TruncatedNormal(normal, lowerBound, upperBound);

        return truncatedNormal.logPdfInternal(value);
    }

    private double logPdfInternal(double value) {
        // Bounds are inclusive, so a value equal to either bound is scored as inside.
        if (value < this.lowerBound) {
            return Double.NEGATIVE_INFINITY;
        }

        if (value > this.upperBound) {
            return Double.NEGATIVE_INFINITY;
        }

        double logZ; // normalizing constant

        // A Normal with infinite precision is rejected here with IllegalArgumentException.
        if (this.normal.isInfinitePrecision()) {
            // untruncated log density in canonical form
            if (this.normal.isInfinitePrecision()) {
                throw new IllegalArgumentException("variance: Variance must be positive.");
            }

            if (this.normal.precision == 0.0 && this.normal.precisionMean == 0.0) {
                return 0;
            }

            if (!this.normal.isProper()) {
                return (this.normal.precisionMean - value * 0.5 * this.normal.precision) * value
                        - (this.normal.isProper()
                        ? 0.9189385332046728 + 0.5 * (this.normal.precisionMean * this.normal.precisionMean
                                / this.normal.precision - Math.log(this.normal.precision))
                        : 0.0);
            }

            double diff = value * this.normal.precision - this.normal.precisionMean;
            return 0.5 * (Math.log(this.normal.precision) - diff * (diff / this.normal.precision))
                    - 0.9189385332046728;
        }

        // This is the unnormalised canonical log density, precisionMean·x − ½·precision·x², with
        // no constant term.
        double logPdf = (this.normal.precisionMean - value * 0.5 * this.normal.precision) * value;

        // The normaliser is 0.5·ln(2π), plus the untruncated Gaussian's constant, plus ln of the
        // mass between the bounds. Example with precision 1, precisionMean 0, bounds 0 and +∞,
        // phiA 1 and phiB 0.5: logPdf(0) is 0 and logZ is 0.9189 + ln 0.5 ≈ 0.2258, giving
        // −0.2258.
        if (this.normal.isProper()) {
            double mu = this.normal.precisionMean / this.normal.precision;
            double sigma = Math.sqrt(1 / this.normal.precision);
            double phiA = MathFunctions.normalCdf((upperBound - mu) / sigma);
            // Equal bounds make phiA − phiB zero, so logZ becomes negative infinity and the result
            // positive infinity.
            double phiB = MathFunctions.normalCdf((lowerBound - mu) / sigma);
            logZ = 0.9189385332046728
                    + 0.5 * (this.normal.precisionMean * this.normal.precisionMean / this.normal.precision
                    - Math.log(this.normal.precision))
                    + Math.log(phiA - phiB);
        } else {
            // An improper Normal leaves the density unnormalised, so the result is just the
            // canonical-form expression.
            logZ = 0; // no adjustment
        }

        return logPdf - logZ;
    }

    private Normal normal;
    private double lowerBound;
    private double upperBound;
}
