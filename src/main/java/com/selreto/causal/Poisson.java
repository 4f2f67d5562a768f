/*
 * Computes Poisson probability masses for expressions. Pmf and LogPmf reject a negative mean,
 * build a throwaway instance holding the mean in logPmfValue with scale 1, and evaluate logPmf,
 * with Pmf taking exp of the result. logPmf settles the degenerate and unit-mass cases before the
 * closed form. A scale other than 1 selects the Conway-Maxwell form, whose normaliser logLambdaSum
 * adds series terms until a tail bound falls below 1e-10 or 10000 terms are reached.
 */
package com.selreto.causal;

/**
 * Proxy for Poisson distribution.
 */
@ExpressionTypePresent
class Poisson {

    /**
     * Returns the probability mass for the specified value given the specified mean.
     */
    @ExpressionMemberPresent
    public static double Pmf(/* @in */ int value, /* @in */ double mean) {
        // The test is strictly below zero, so a mean of exactly 0 passes and becomes the
        // degenerate case in logPmf, and a NaN mean also passes because NaN < 0 is false.
        if (mean < 0) {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.logPmfValue = mean;
        p.scale = 1;

        return Math.exp(p.logPmf(value));
    }

    /**
     * Returns the log probability mass for the specified value given the specified mean.
     */
    @ExpressionMemberPresent
    public static double LogPmf(/* @in */ int value, /* @in */ double mean) {
        if (mean < 0) {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.logPmfValue = mean;
        p.scale = 1;

        return p.logPmf(value);
    }

    private double logPmfValue;
    private double scale;

    private double logPmf(/* @in */ int value) {

        if (value < 0) {
            throw new IllegalArgumentException("value: Poisson value cannot be negative.");
        }
        if (isDegenerate()) {
            // Degenerate cases put all mass on one value: mean 0 gives log mass 0 at value 0 and
            // negative infinity elsewhere. The int cast truncates, so with infinite scale a mean
            // of 3.7 puts the mass on 3.
            if (value == (int) this.logPmfValue) {
                return 0;
            } else
                return Double.NEGATIVE_INFINITY;
        }

        if (value < 0) {
            return Double.NEGATIVE_INFINITY;
        }

        if (isUnitMass()) {
            return 0;
        }

        // Example with mean 2 and value 3: the result is 3·ln 2 ≈ 2.079, minus logFactorial(4),
        // minus 2.
        if (this.scale == 1) {
            // ordinary Poisson
            return value * Math.log(logPmfValue)
                    - MathFunctions.logFactorial(value + 1)
                    - this.logPmfValue;
        } else {
            // Conway-Maxwell
            return value * Math.log(this.logPmfValue)
                    - this.scale * MathFunctions.logFactorial(value + 1)
                    - logLambdaSum(this.logPmfValue, this.scale);
        }
    }

    /**
     * Log of the Conway-Maxwell-Poisson normalization constant.
     */
    private static double logLambdaSum(double lambda, double scale) {
        if (lambda < 0) {
            throw new IllegalArgumentException("lambda (" + lambda + ") < 0");
        }

        if (lambda == 0 || scale < 0 || CausalUtils.isPositiveInfinity(scale)) {
            // Z(0, nu) = 1
            return 0;
        }

        if (scale == 1) {
            // ordinary Poisson serves as reference
            return lambda;
        }

        // With scale 0 the series is geometric, summing lambda^k to 1/(1 − lambda) for lambda
        // below 1; for example, lambda 0.5 gives ln 2 ≈ 0.693.
        if (scale == 0) {
            if (lambda >= 1) {
                // diverges
                return 0;
            }
            return -Math.log(1 - lambda);
        }

        double logLambda = Math.log(lambda);

        // sum holds the log of the latest term and logSumExp the log of the running total, which
        // starts at 1 + lambda for the first two terms. Each pass multiplies the term by lambda /
        // denominator^scale.
        double sum = logLambda;
        double logSumExp = Math.log(lambda + 1);

        // truncate infinite sum
        int denominator = 2;
        for (; denominator < 10000; ++denominator) {
            double term = logLambda - scale * Math.log(denominator);

            sum += term;

            logSumExp = MathFunctions.logSumExp(logSumExp, sum);

            // tail bound summand
            if (term < 0) {
                // Once the log term is negative, the rest of the series is bounded by a geometric
                // tail with ratio exp(term), taken relative to the total so far.
                double error = Math.exp(sum - logSumExp) / (1 - Math.exp(term));
                if (error < 1e-10) {
                    break;
                }
            }
        }

        // Reaching 10000 means the bound never fell under 1e-10; the asymptotic form replaces the
        // truncated sum only when lambda^(1/scale) exceeds 10.
        if (denominator == 10000) {
            // asymptotic series
            double rpow = Math.pow(lambda, 1 / scale);

            if (rpow > 10) {
                double nu = scale;
                logSumExp = rpow * scale
                        - (nu - 1) / 2 / nu * logLambda
                        - (nu - 1) * 0.9189385332046728 // Math.log(2 * Math.PI) / 2
                        - 0.5 * Math.log(nu);
            }
        }

        return logSumExp;
    }

    private boolean isUnitMass() {
        return this.logPmfValue == 1 && this.scale == 0;
    }

    private boolean isDegenerate() {
        return this.logPmfValue == 0 || CausalUtils.isPositiveInfinity(this.scale);
    }

}
