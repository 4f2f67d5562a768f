package com.selreto.inference;

/**
 * Special functions shared by the distribution proxies of the expression languages.
 */
public final class Mathematics
{
    private static final double[] LANCZOS = {
            0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
            -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
            1.5056327351493116e-7};

    static final double LOG_SQRT_2PI = 0.9189385332046728;

    private Mathematics()
    {
    }

    /**
     * Log of the absolute value of the gamma function (Lanczos approximation, g = 7); positive
     * infinity at zero and the negative integers. logGamma(n + 1) is log(n!).
     */
    public static double logGamma(double x)
    {
        if (x <= 0 && x == Math.rint(x))
        {
            return Double.POSITIVE_INFINITY;
        }

        if (x < 0.5)
        {
            // reflection: Gamma(x) Gamma(1 - x) = pi / sin(pi x)
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
        }

        double z = x - 1;
        double sum = LANCZOS[0];
        for (int i = 1; i < LANCZOS.length; i++)
        {
            sum += LANCZOS[i] / (z + i);
        }
        double t = z + 7.5;
        return LOG_SQRT_2PI + (z + 0.5) * Math.log(t) - t + Math.log(sum);
    }

    /**
     * Cumulative distribution function of the standard normal distribution.
     */
    public static double standardNormalCdf(double x)
    {
        return 0.5 * erfc(-x / Math.sqrt(2));
    }

    /**
     * Complementary error function: a series below 2, a continued fraction above.
     */
    private static double erfc(double z)
    {
        if (z < 0)
        {
            return 2 - erfc(-z);
        }

        double scale = Math.exp(-z * z) / Math.sqrt(Math.PI);

        if (z < 2)
        {
            // erf(z) = 2 exp(-z^2) / sqrt(pi) * sum of 2^n z^(2n+1) / (1 * 3 * ... * (2n+1))
            double term = z;
            double sum = z;
            for (int n = 1; term > sum * 1e-17; n++)
            {
                term *= 2 * z * z / (2 * n + 1);
                sum += term;
            }
            return 1 - 2 * scale * sum;
        }

        // erfc(z) = exp(-z^2) / sqrt(pi) / (z + (1/2) / (z + 1 / (z + (3/2) / (z + ...)))),
        // evaluated by the modified Lentz method
        double tiny = 1e-300;
        double f = z;
        double c = z;
        double d = 0;
        for (int k = 1; k < 1000; k++)
        {
            double a = k / 2.0;
            d = z + a * d;
            d = d == 0 ? tiny : d;
            c = z + a / c;
            c = c == 0 ? tiny : c;
            d = 1 / d;
            double delta = c * d;
            f *= delta;
            if (Math.abs(delta - 1) < 1e-16)
            {
                break;
            }
        }
        return scale / f;
    }
}
