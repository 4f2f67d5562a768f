package com.selreto;

/**
 * Poisson distribution.
 */
@ExpressionTypePresent
class Poisson {

    /**
     * The mean Poisson parameter.
     */
    private double mean;

    /**
     * The dispersion parameter.
     */
    private double dispersion;

    /**
     * Compute the pmf.
     *
     * @param value The value.
     * @param mean The mean.
     *
     * @return The computed value.
     * @throws IllegalArgumentException Possion mean cannot be negative.
     */
    @ExpressionMemberPresent
    public static double Pmf(int value, double mean) {
        // Dispersion is fixed at 1 here, so logNormalizer is never reached from Pmf or LogPmf.
        if (mean < 0) {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.mean = mean;
        p.dispersion = 1;
        return Math.exp(p.logProbability(value));
    }

    /**
     * Compute the log pmf.
     *
     * @param value The value.
     * @param mean The mean.
     *
     * @return The computed value.
     * @throws IllegalArgumentException Possion mean cannot be negative.
     */
    @ExpressionMemberPresent
    public static double LogPmf(int value, double mean) {
        if (mean < 0) {
            throw new IllegalArgumentException("mean: Possion mean cannot be negative.");
        }

        Poisson p = new Poisson();
        p.mean = mean;
        p.dispersion = 1;

        return p.logProbability(value);
    }

    /**
     * Compute the log probability.
     * @param value The value.
     * @return The computed value.
     * @throws IllegalArgumentException Poisson value cannot be negative.
     */
    private double logProbability(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("value: Poisson value cannot be negative.");
        }

        // With zero mean, all mass sits at value 0. The same branch handles infinite dispersion,
        // matching against the truncated mean.
        if (hasZeroMean()) {
            return value == (int) mean ? 0 : Double.NEGATIVE_INFINITY;
        }

        if (value < 0) {
            return Double.NEGATIVE_INFINITY;
        }

        if (isDegenerate()) {
            return 0;
        } else if (dispersion == 1) {
            // Log pmf = value*ln(mean) - logFactorial(value+1) - mean.
            return value * Math.log(mean) - SpecialFunctions.logFactorial(value + 1) - mean;
        } else {
            return value * Math.log(mean) - dispersion * SpecialFunctions.logFactorial(value + 1) - logNormalizer(mean, dispersion);
        }
    }

    /**
     * Compute the logarithm of the normalizing constant.
     *
     * @param lambda The lambda.
     * @param dispersion The dispersion.
     *
     * @return The computed value.
     * @throws IllegalArgumentException lambda cannot be negative.
     */
    private static double logNormalizer(double lambda, double dispersion) {
        if (lambda < 0) {
            throw new IllegalArgumentException("lambda (" + lambda + ") < 0");
        }

        // Zero lambda, negative dispersion or infinite dispersion all give 0.
        if (lambda == 0 || dispersion < 0 || NetworkHelper.isInfinite(dispersion)) {
            return 0;
        }
        if (dispersion == 1) {
            return lambda;
        } else if (dispersion == 0) {
            if (lambda >= 1) return 0;
            return -Math.log(1 - lambda);
        } else {
            // Sums lambda^k/(k!)^dispersion in log space. logSum starts at ln(1+lambda) for k = 0
            // and 1, and sum holds the log of the current term.
            double num = Math.log(lambda);
            double sum = num;
            double logSum = Math.log(lambda + 1);

            int k;
            for (k = 2; k < 10000; k++) {
                double increment = -dispersion * Math.log(k) + num;
                sum += increment;
                logSum = SpecialFunctions.logAddExp(logSum, sum);

                // Once terms shrink, the rest of the series is bounded by a geometric tail. The
                // loop stops when that tail falls below 1e-10 relative to the sum.
                if (increment < 0) {
                    double error = Math.exp(sum - logSum) / (1 - Math.exp(increment));
                    if (error < 1e-10)
                        break;
                }
            }

            // k reaches 10000 only if the loop never converged. The approximation replaces the
            // partial sum only when lambda^(1/dispersion) > 10.
            if (k == 10000) {
                // Asymptotic approximation when the series did not converge
                double x = Math.pow(lambda, 1 / dispersion);
                if (x > 10) {
                    logSum = dispersion * x - (dispersion - 1) / 2 / dispersion * num - (dispersion - 1) * 0.9189385332046728 - 0.5 * Math.log(dispersion);
                }
            }

            return logSum;

        }
    }

    /**
     * Whether this instance is degenerate.
     */
    private boolean isDegenerate() {
        // Mean 1 with dispersion 0 gives log probability 0 for every value.
        if (mean == 1 && dispersion == 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether this instance has zero mean or infinite dispersion.
     */
    private boolean hasZeroMean() {
        if (mean == 0 || NetworkHelper.isInfinite(dispersion)) {
            return true;
        }
        return false;
    }
}
