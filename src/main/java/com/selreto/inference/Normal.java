package com.selreto.inference;

/**
 * Normal distribution in natural parameters, as TruncatedNormal uses it: mean holds
 * mean/variance and variance holds the precision 1/variance. Infinite precision marks a point
 * mass, whose location mean then holds.
 */
@ExpressionTypePresent
final class Normal
{
    double mean;

    double variance;

    Normal(double mean, double variance)
    {
        if (variance <= 0)
        {
            throw new IllegalArgumentException("variance: Variance must be positive.");
        }

        double precision = 1 / variance;
        if (Double.isInfinite(mean) || precision > Double.MAX_VALUE)
        {
            this.variance = Double.POSITIVE_INFINITY;
            this.mean = mean;
        }
        else if (Math.abs(precision * mean) > Double.MAX_VALUE)
        {
            // the product is clamped, and the precision recomputed so that their ratio stays mean
            this.mean = Math.signum(mean) * Double.MAX_VALUE;
            this.variance = this.mean / mean;
        }
        else
        {
            this.variance = precision;
            this.mean = precision * mean;
        }
    }

    /**
     * True for a point mass.
     */
    boolean isDegenerate()
    {
        return variance == Double.POSITIVE_INFINITY;
    }

    /**
     * True when the precision is positive, so the distribution has a finite mass to normalize.
     */
    boolean hasMass()
    {
        return variance > 0;
    }

    /**
     * Log density at value: for a point mass 0 at its location and negative infinity elsewhere,
     * otherwise the normalized Gaussian log density.
     */
    double logPdf(double value)
    {
        if (isDegenerate())
        {
            return value == mean ? 0 : Double.NEGATIVE_INFINITY;
        }
        double location = mean / variance;
        double residual = value - location;
        return -0.5 * (residual * residual * variance - Math.log(variance)) - Mathematics.LOG_SQRT_2PI;
    }
}
