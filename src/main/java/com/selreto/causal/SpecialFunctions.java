package com.selreto.causal;

import com.selreto.inference.Mathematics;

/**
 * Logarithms, exponentials and the log gamma function for the distribution proxies.
 */
final class SpecialFunctions
{
    private SpecialFunctions()
    {
    }

    static double logGamma(double x)
    {
        return Mathematics.logGamma(x);
    }

    static double exp(double x)
    {
        return Math.exp(x);
    }

    static double log(double x)
    {
        return Math.log(x);
    }

    /**
     * log(1 - exp(-x)) for x &gt;= 0 (Binomial passes -log p to get log(1 - p)), accurate near
     * both ends.
     */
    static double logOneMinusExp(double x)
    {
        return x < Math.log(2) ? Math.log(-Math.expm1(-x)) : Math.log1p(-Math.exp(-x));
    }
}
