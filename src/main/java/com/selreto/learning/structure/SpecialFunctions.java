package com.selreto.learning.structure;

/**
 * Various special functions.
 */
final class SpecialFunctions {
    /**
     * Compute the error function
     * @param x Value
     * @return Erf(x)
     */
    public static double erf(double x) {
        // erf(x) = P(0.5, x²) for x >= 0. erf is odd, so a negative argument negates the result.
        if (x < 0.0) {
            return -regularizedGammaLower(0.5, x * x);
        }
        return regularizedGammaLower(0.5, x * x);
    }


    /**
     * Calculates the complementary error function
     * @param x Value
     * @return erfc(x)
     */
    public static double erfc(double x) {
        // For negative x, erfc(x) = 1 + erf(|x|), which lies between 1 and 2.
        if (x < 0.0) {
            return 1.0 + regularizedGammaLower(0.5, x * x);
        }
        return regularizedGammaUpper(0.5, x * x);
    }

    private static double logGamma(double x) {
        // Non-positive arguments are rejected. Stirling is used above 16, where its series shrinks
        // quickly, and Lanczos below.
        if (x <= 0) {
            throw new IllegalArgumentException("x");
        }

        if (x > 16) {
            return logGammaStirling(x);
        }

        return logGammaLanczos(x);
    }

    /**
     * Compute the beta function.
     * Beta function is B(a,b)=(gamma(a)gamma(b))/(gamma(a+b))
     * @param a Parameter a > 0
     * @param b Parameter b > 0
     * @return Gamma(a)Gamma(b)/Gamma(a+b)
     */
    public static double beta(double a, double b) {
        // Working in logs avoids overflow of the gamma values for large arguments. Example:
        // beta(0.5, 0.5) = π.
        return Math.exp(logGamma(a) + logGamma(b) - logGamma(a + b));
    }

    /**
     * Regularized gamma lower function, evaluated with a = 0.5.
     * @param a Parameter a (not used, 0.5 is used instead)
     * @param x Parameter x >= 0
     * @return P(0.5,x)
     * @throws IllegalArgumentException x is negative
     */
    private static double regularizedGammaLower(double a, double x){
        if (x < 0.0) {
            throw new IllegalArgumentException("x");
        }

        // For small values, use the series representation.
        // Otherwise use the relationship to the upper incomplete function.
        if (x < 1.5)
        {
            // 1.5 equals a + 1 for a = 0.5, the same split point that regularizedGammaUpper uses.
            return gammaSeries(0.5, x);
        }
        else
        {
            return 1.0 - gammaContinuedFraction(0.5, x);
        }
    }

    /**
     * The upper incomplete regularized Gamma function Q(a,x).
     * @param a Argument of the Gamma(a) part
     * @param x Integral limit
     * @return Q(a,x)
     */
    public static double regularizedGammaUpper(double a, double x) {
        if (a <= 0.0)
        {
            throw new IllegalArgumentException("a");
        }

        if (x < 0.0)
        {
            throw new IllegalArgumentException("x");
        }

        // For large a and x near a, use an asymptotic approximation.
        if (a > 128.0 && (Math.abs(x - a) < a * 0.25))
        {
            // The approximation fills both P and Q, but only Q is returned.
            PairHolder<Double, Double> pq = new PairHolder<Double, Double>(0.0, 0.0);
            incompleteBetaApprox(a, x, pq);

            return pq.second;
        }

        // For small values, use the series representation.
        // Otherwise use the continued fraction.
        if(x < a + 1.0)
        {
            // The series gives P, so Q is taken as its complement.
            return 1.0 - gammaSeries(a, x);
        }
        else
        {
            return gammaContinuedFraction(a, x);
        }
    }

    /**
     * The incomplete Beta function B_x(a,b) (not divided by B(a,b)).
     * @param alpha The a parameter of the beta distribution
     * @param beta The b parameter of the beta distribution
     * @param x The integration limit
     * @return The incomplete Beta function.
     */
    public static double regularizedBeta(double alpha, double beta, double x) {
        if (Double.isNaN(alpha) || Double.isNaN(beta) || Double.isNaN(x)) {
            throw new IllegalArgumentException("NaN detected");
        }

        if (alpha < 0) {
            throw new IllegalArgumentException("a");
        }

        if (beta < 0) {
            throw new IllegalArgumentException("b");
        }

        if (x < 0 || x > 1) {
            throw new IllegalArgumentException("x");
        }

        // Zero is returned directly. Larger x is handled by the series below.
        if (x == 0) {
            return 0;
        }

        if (x > (alpha + 1.0) / (alpha + beta + 2.0)) {
            // Beyond (a + 1) / (a + b + 2), the unnormalized identity B_x(a, b) = B(a, b) −
            // B_{1−x}(b, a) swaps to the side where the expansion converges faster.
            return beta(alpha, beta) - regularizedBeta(beta, alpha, 1.0 - x);
        }

        double epsilon = 1e-6;

        double van = 1.0;
        double si = 1.0;
        double ser = 1.0;
        double ser_old = Double.NaN;

        // Up to 249 terms are tried, and the loop stops as soon as a term leaves the sum
        // unchanged. If that never happens, the sum is still accepted when its last change is
        // below 1e-6. Otherwise this throws.
        for (int i = 1; i < 250; i++) {
            ser_old = ser;

            int ii = i / 2;
            double van_coeff;
            if (i % 2 == 0) {
                van_coeff = x * ii * (beta - ii) / ((alpha + i - 1.0) * (alpha + i));
            } else {
                van_coeff = -x * (alpha + ii) * (alpha + beta + ii) / ((alpha + i - 1.0) * (alpha + i));
            }

            van = 1.0 / (1.0 + van_coeff * van);

            si = si * (van * 1.0 - 1.0);

            ser += si;

            if (ser == ser_old) {
                // The expansion is scaled by x^a (1 − x)^b / a, so the result is not divided by
                // B(a, b).
                return (Math.pow(x, alpha) * Math.pow(1.0 - x, beta) / alpha) * ser;
            }
        }

        if (Math.abs(ser - ser_old) < epsilon) {
            return (Math.pow(x, alpha) * Math.pow(1.0 - x, beta) / alpha) * ser;
        }
        throw new IllegalStateException(String.format("Failed to converge with values [%f], [%f] and [%f], (%f,%f)", alpha, beta, x, ser, ser_old));
    }

    /**
     * Stirling approximation for the log of the gamma function, valid for positive argument except around zero.
     * @param x Argument
     * @return ln(gamma(x))
     */
    private static double logGammaStirling(double x) {
        double res = (x - 0.5) * Math.log(x) - x + Math.log(2.0 * Math.PI) / 2.0;
        double num = x * x;

        double den = x;

        for (int i = 1; i < stirlingTerms.length; i++) {

            double old = res;

            // den is multiplied by x² after each term, so term i divides by x^(2i−1).
            res += stirlingTerms[i] / (2 * i) / (2 * i - 1) / den;

            if (res == old) {
                return res;
            }
            den *= num;
        }
        // Reached only if every table entry still changes the result.
        throw new IllegalStateException(String.format("Failed to converge with value [%f]", x));
    }

    private static double[] stirlingTerms = new double[]{
            1.0,
            0.16666666666666666,
            -0.03333333333333333,
            0.023809523809523808,
            -0.03333333333333333,
            0.07575757575757576,
            -0.2531135531135531,
            1.1666666666666667,
            -7.092156862745098
    };

    /**
     * Lanczos approximation for the log of the gamma function, valid for positive argument values
     * @param x Argument
     * @return ln(gamma(x))
     */
    private static double logGammaLanczos(double x) {
        double sum = lanczosCoefficients[0];

        for (int i = 1; i < lanczosCoefficients.length; i++) {
            sum += lanczosCoefficients[i] / (x + i); // sum = a0 + a1/(x+1) + a2/(x+2) + ...
        }

        double term1 = 2.0 / sqrtPi * sum / x;

        double v = x + 0.5;
        double term2 = v * Math.log(v + 10.900511) - x;

        return term2 + Math.log(term1);
    }

    private static double sqrtPi = Math.sqrt(Math.PI);

    private static double[] lanczosCoefficients = new double[]{
            2.4857408913875355e-05,
            1.0514237858172197,
           -3.4568709722201625,
            4.512277094668948,
           -2.9828522532357664,
            1.056397115771267,
           -0.19542877319164587,
            0.01709705434044412,
           -0.0005719261174043057,
            4.633994733599057e-06,
           -2.7199490848860772e-09,
    };

    /**
     * Regularized lower incomplete gamma function by series expansion
     * @param a
     * @param x
     * @return
     */
    private static double gammaSeries(double a, double x)
    {
        // Avoids taking the log of zero. The lower integral from 0 to 0 is 0.
        if (x == 0.0)
        {
            return 0.0;
        }

        double ap = a;
        double del;
        // The first term is x^a e^(−x) / Γ(a + 1). Each next term multiplies the previous one by x
        // / (a + n).
        double sum = del = Math.exp(a * Math.log(x) - x - logGamma(a + 1.0));

        for (int i = 0; i < 250; i++)
        {
            ap++;
            del *= x / ap;
            double oldSum = sum;
            sum += del;

            if (sum == oldSum)
            {
                return sum;
            }
        }
        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    /**
     * Regularized upper incomplete gamma function by continued fraction.
     */
    private static double gammaContinuedFraction(double a, double x)
    {
        // At infinity the upper integral is empty, so Q is 0.
        if (Combinations2.isInfinite(x))
        {
            return 0.0;
        }

        int maxIterations = 250;

        double b = x - a + 1.0;
        double d = 1.0 / b;
        double del = 1.0 / b;
        double h = del + 0.0;
        double an;

        for (int i = 1; i < maxIterations; i++)
        {
            double hOld = h;
            an = -i * (i - a);
            b += 2.0;
            d = 1.0 / (b + an * d);
            del = (b * d - 1.0) * del;
            h += del;

            if (h == hOld)
            {
                // The converged fraction is scaled by x^a e^(−x) / Γ(a).
                return Math.exp(a * Math.log(x) - x - logGamma(a)) * h;
            }
        }
        throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]", a, x));
    }

    /**
     * Incomplete gamma functions P (first) and Q (second) by the asymptotic approximation for large a.
     */
    private static void incompleteBetaApprox(double al, double x, PairHolder<Double, Double> pq)
    {
        // approximation for large a, large x by temme

        int k;
        int maxIterations = 250;

        double p = pq.first;
        double q = pq.second;

        // pq is written in finally. If convergence fails, pq receives the values it was passed.
        try {
            double m;
            double r = Math.log(x / al);

            double sum = 1.0;
            double ser = 1.0;

            for (k = 3; ; k++) {
                if (k > maxIterations) {
                    throw new IllegalStateException(String.format("Failed to converge with values [%f,%f]",
                            al, x));
                }

                double sum_old = sum;

                ser *= r / k;
                sum += ser;

                if (sum == sum_old) {
                    break;
                }
            }

            double s = r * Math.sqrt(al * sum / 2.0);
            // The sign of s chooses which of P and Q comes straight from erfc. The other is taken
            // as its complement, so the two sum to 1.
            if (s > 0.0) {
                q = 0.5 * erfc(s);
                p = 1.0 - q;
            } else {
                p = 0.5 * erfc(-s);
                q = 1.0 - p;
            }

            double factor = Math.exp(-s * s) / Math.sqrt(2.0 * Math.PI * al);
            double y = 0.0;

            double kk = 1.0;

            // The correction is y = factor × Σ_k (row-k polynomial in r) / a^k, where kk holds
            // a^k.
            for (k = 0; k < expansionCoefficients.length; k++) {
                double term = 0.0;
                m = 1.0;

                for (int j = 0; j < expansionCoefficients[k].length; j++) {
                    term += expansionCoefficients[k][j] * m;
                    m *= r;
                }
                y += (term / kk);
                kk *= al;
            }

            y *= factor;

            // The correction is added to Q and subtracted from P, so their sum stays 1.
            q += y;
            p -= y;

        } finally {
            pq.first = p;
            pq.second = q;
        }
    }

    private static final double[][] expansionCoefficients = new double[][]{
            new double[] { -0.3333333333333333, 0.08333333333333333, -0.000925925925925926, -0.0014660493827160495, 5.5114638447971785e-06, 3.453850676072898e-05, 3.061924358220655e-08, -8.458566039584558e-07, -1.8106076276515234e-09, 2.103630892251965e-08, 3.8487183763246863e-11 },
            new double[] { -0.001851851851851852, -0.003472222222222222, 0.0020667989417989417, -0.0002048427395649618, -8.175338036449148e-05, 1.4486729619831471e-05, 2.8694651438778667e-06, -6.821392899052487e-07, -9.34807586404482e-08 },
            new double[] { 0.004133597883597883, -0.0026813271604938273, 0.0003247170781893004, 0.00018472972393689986, -5.1992268146139034e-05, -6.493721704519887e-06, 3.6652525156593945e-06, 1.0119025531253683e-07 },
            new double[] { 0.0006494341563786008, 0.00022947209362139917, -0.00043094414545835586, 0.00011769835875390359, 1.9993071422683905e-05, -1.3762850319744128e-05 },
            new double[] { -0.0008618882909167117, 0.0007840392217200666, -0.00016839927668317907, -7.937580475561255e-05, 4.366420180311012e-05 },
            new double[] { -0.00033679855336635813, -6.972813758365857e-05, 0.0002656539682319961, -0.00010883748970723258 },
            new double[] { 0.0005313079364639922, -0.0005921664373536939 },
            new double[] { 0.00034436760689237765, 5.171790908260592e-05 },
    };
}
