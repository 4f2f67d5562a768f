/*
 * Computes the beta distribution's log density and density for expression use: both public methods
 * copy the parameters into a Beta instance and call the private LogPdf, and Pdf exponentiates that
 * result after checking that x is in [0,1].
 */
package com.selreto.causal;

@ExpressionTypePresent
final class Beta
{
    private double alpha;
    private double beta;

    @ExpressionMemberPresent
    public static double LogPdf(final double x, final double alpha, final double beta){

        final Beta beta1 = new Beta();

        beta1.alpha = alpha;
        beta1.beta = beta;

        return LogPdf(x, beta1);
    }

    @ExpressionMemberPresent
    public static double Pdf(final double x, final double alpha, final double beta){
        double result;
        // Only Pdf checks the range; the public LogPdf passes x on unchecked.
        if (x < 0.0 || x > 1.0){
            throw new IllegalArgumentException(String.format("Beta pdf only accepts values in the interval [0,1].  Value given = %s.",x));
        }
        result = Math.exp(LogPdf(x, alpha, beta));
        return result;
    }

    private static double LogPdf(final double x, final Beta beta){
        double lp;

        // An infinite beta is treated as all mass at alpha: log density 0 at x equal to alpha and
        // negative infinity anywhere else.
        if (CausalUtils.isPositiveInfinity(beta.beta))
        {
            // all probability at alpha
            lp = x == beta.alpha ? 0 : Double.NEGATIVE_INFINITY;
        }
        else
        {
            lp = 0;

            // An exponent of 1 adds a zero term and is skipped; computing it at x = 0 would give 0
            // times negative infinity, which is NaN.
            if (beta.alpha != 1.0)
            {
                lp += (beta.alpha - 1) * Math.log(x);
            }

            if (beta.beta != 1.0)
            {
                lp += (beta.beta - 1) * Math.log(1 - x);
            }

            // The positivity checks run after the power terms, so invalid parameters throw before
            // the beta function is subtracted.
            if (beta.alpha <= 0.0)
            {
                throw new IllegalArgumentException("trueCount: True count must be positive.");
            }

            if (beta.beta <= 0.0)
            {
                throw new IllegalArgumentException("falseCount: False count must be positive.");
            }

            // subtract the log of the beta function
            lp -= SpecialFunctions.logGamma(beta.alpha) + SpecialFunctions.logGamma(beta.beta) - SpecialFunctions.logGamma(beta.alpha + beta.beta);
        }

        // Example: alpha 2, beta 1, x 0.5 gives log 0.5 minus (logGamma 2 + logGamma 1 - logGamma
        // 3) = -0.693 + 0.693 = 0, so the density is 1.
        return lp;
    }
}
