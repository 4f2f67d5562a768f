/*
 * Computes the log density of a Normal restricted to [lowerBound, upperBound], with Pdf taking its
 * exponential. LogPdf wraps its arguments in a temporary TruncatedNormal and reads the Normal's
 * fields to build a log term and a normalizing term whose difference is the result.
 */
package com.selreto.inference;

/**
 * Represents the Normal distribution truncated between lowerBound and upperBound.
 */
@ExpressionTypePresent
final class TruncatedNormal {
    
    private Normal normal; 
    
    private double lowerBound; 
    
    private double upperBound; 
    
    /**
     * Only LogPdf creates instances, as a holder for one call.
     */
    private TruncatedNormal(Normal normal, double lowerBound, double upperBound) {
        this.normal = normal;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
    
    @ExpressionMemberPresent
    public static double Pdf(double value, double mean, double variance, double lowerBound, double upperBound) {
        return Math.exp(LogPdf(value, mean, variance, lowerBound, upperBound));
    }
    
    @ExpressionMemberPresent
    public static double LogPdf(double value, double mean, double variance, double lowerBound, double upperBound) {
        // Equal bounds pass this check, while reversed bounds throw.
        if (!(lowerBound <= upperBound)) {
            throw new IllegalArgumentException("lowerBound must be <= upperBound.");
        }
        
        TruncatedNormal truncatedNormal; truncatedNormal = new TruncatedNormal(new Normal(mean, variance),lowerBound,upperBound);
        
        // Values outside the bounds keep negative infinity, so Pdf returns 0 for them.
        double result; result = Double.NEGATIVE_INFINITY;
        
        // Both bounds are inclusive.
        if (!(value < truncatedNormal.lowerBound || value > truncatedNormal.upperBound)) {
            // A degenerate Normal skips truncation and returns its own log density.
            if (truncatedNormal.normal.isDegenerate()) {
                result = truncatedNormal.normal.logPdf(value);
            }
            else
            {
                double nLog; nLog = (truncatedNormal.normal.mean - value * 0.5 * truncatedNormal.normal.variance) * value;
                double tLog;
                // Without mass the normalizing term is 0, so the result equals nLog alone.
                if (truncatedNormal.normal.hasMass()) {
                    double center; center = truncatedNormal.normal.mean / truncatedNormal.normal.variance;
                    double scale; scale = Math.sqrt(1.0 / truncatedNormal.normal.variance);
                    // probability mass of the untruncated distribution between the bounds
                    double mass; mass = Mathematics.standardNormalCdf((truncatedNormal.upperBound - center) / scale) - Mathematics.standardNormalCdf((truncatedNormal.lowerBound - center) / scale);
                    tLog = Mathematics.LOG_SQRT_2PI + 0.5 * (truncatedNormal.normal.mean * truncatedNormal.normal.mean / truncatedNormal.normal.variance - Math.log(truncatedNormal.normal.variance)) + Math.log(mass);
                } else {
                    tLog = 0.0;
                }
                result = nLog - tLog;
            }
        }
        
        return result;
    }
}
