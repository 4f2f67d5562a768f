package com.selreto;

/**
 * Normal distribution.
 */
@ExpressionTypePresent
final class Normal {
    
    /**
     * Create a new instance.
     *
     * @param mean The mean.
     * @param variance A positive variance.
     *
     * @throws IllegalArgumentException Variance must be positive.
     */
    public Normal(double mean, double variance)
    {
        // Zero variance is rejected here, although setVariance2 would treat it as a point mass.
        if (variance <= 0) throw new IllegalArgumentException("variance: Variance must be positive.");
        precision = scaledMean = 0;
        setVariance2(mean, variance);
    }

    /**
     * Gets a value indicating whether this instance has positive precision.
     */
    public final boolean hasPositivePrecision()
    {
        //TODO: think if variance=Infinity is okay? I think precision=0 case should be the only one allowed.
        return precision > 0;
    }

    private void setInfinite(double mean) {
        precision = Double.POSITIVE_INFINITY;
        this.scaledMean = mean;
    }

    /**
     * Gets a value indicating whether this instance is infinite.
     */
    public final boolean isInfinite() {
        return precision == Double.POSITIVE_INFINITY;
    }

    /**
     * The precision.
     */
    public double precision;

    /**
     * The scaled mean.
     */
    public double scaledMean;

    /**
     * Stored as precision = 1/variance and scaledMean = precision*mean. For example, mean 2 and
     * variance 0.5 give precision 2 and scaledMean 4.
     */
    private void setVariance2(double mean, double variance) {
        if (variance == 0 || Double.isInfinite(mean)) {
            setInfinite(mean);
            return;
        }
        double precision = 1d / variance;
        double scaledMean = precision * mean;

        // 1/variance can overflow for tiny variances such as 1e-320. That case is stored as
        // infinite precision.
        if (precision > Double.MAX_VALUE) {
            setInfinite(mean);
            return;
        }

        // scaledMean is clamped to ±MAX_VALUE and precision lowered to match, so
        // scaledMean/precision still equals mean.
        if (Math.abs(scaledMean) > Double.MAX_VALUE) {
            this.scaledMean = Math.signum(mean) * Double.MAX_VALUE;
            this.precision = this.scaledMean / mean;
            return;
        }
        this.precision = precision;
        this.scaledMean = scaledMean;
    }

    /**
     * Compute the pdf.
     *
     * @param x The value.
     * @param mean The mean.
     * @param variance The variance.
     *
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double Pdf(double x, double mean, double variance)
    {
        return Math.exp(computeLogPdf(x, mean, variance));
    }

    /**
     * Compute the log pdf.
     *
     * @param x The value.
     * @param mean The mean.
     * @param variance The variance.
     *
     * @return The computed value.
     */
    @ExpressionMemberPresent
    public static double LogPdf(double x, double mean, double variance)
    {
        return computeLogPdf(x, mean, variance);
    }

    private static double computeLogPdf(double x, double mean, double variance)
    {
        // Variance must be positive. The result is -0.5*(ln variance + diff²/variance) minus a
        // constant, so x = mean with variance 1 gives just minus that constant.
        if (variance <= 0) throw new IllegalArgumentException("variance: Variance must be positive.");
        if (variance == 0)
            return x == mean ? 0 : Double.NEGATIVE_INFINITY;
        else if (NetworkHelper.isInfinite(variance))
            return 0;
        else if (variance > 0)
        {
            double diff = x - mean;
            return -0.5 * (Math.log(variance) + ((diff * diff) / variance)) - 0.9189385332046728;
        }
        else
            return (mean - x * 0.5) * x / variance;
    }
}
