package com.selreto.causal;

import com.selreto.inference.Mathematics;

/**
 * Log factorial, log-sum-exp and the standard normal distribution function for the distribution
 * proxies.
 */
final class MathFunctions
{
    private MathFunctions()
    {
    }

    /**
     * log Gamma(x), so logFactorial(n + 1) is log(n!) (Poisson's callers pass value + 1, as the
     * inference twin passes it to Mathematics.logGamma).
     */
    static double logFactorial(double x)
    {
        return Mathematics.logGamma(x);
    }

    /**
     * log(exp(a) + exp(b)) without overflow.
     */
    static double logSumExp(double a, double b)
    {
        double max = Math.max(a, b);
        if (max == Double.NEGATIVE_INFINITY || max == Double.POSITIVE_INFINITY)
        {
            return max;
        }
        return max + Math.log1p(Math.exp(Math.min(a, b) - max));
    }

    static double normalCdf(double x)
    {
        return Mathematics.standardNormalCdf(x);
    }
}
