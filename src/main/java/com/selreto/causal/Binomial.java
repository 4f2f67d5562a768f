package com.selreto.causal;

/**
 * For N trials and success probability p, PMF(k|N,p) = `N choose k` * [p^k * (1 - p)^(N-k)]
 */
@ExpressionTypePresent
final class Binomial
{
    private int trialCount;

    private double logProbSuccess;

    private double chanceTermOne;
    private double chanceTermTwo;

    /**
     * Exponentiates LogPmf, so the same argument checks apply.
     */
    @ExpressionMemberPresent
    public static double Pmf(final int successCount, final int trialCount, final double probSuccess)
    {
        return Math.exp(LogPmf(successCount, trialCount, probSuccess));
    }

    @ExpressionMemberPresent
    public static double LogPmf(final int successCount, final int trialCount, final double probSuccess)
    {
        double log;

        // The count checks come first. Then the constructor requires at least one trial, so
        // trialCount 0 throws even for successCount 0.
        if (successCount < 0){
            throw new IllegalArgumentException("successCount: Success count cannot be negative.");
        }else if (successCount > trialCount){
            throw new IllegalArgumentException("Success count cannot be greater than the trial count.");
        }

        final Binomial binomial = new Binomial(trialCount,probSuccess);

        if (successCount >= 0 && successCount <= binomial.trialCount)
        {
            // A probability of 0 makes the log infinite, and a probability of 1 makes log(1 - p)
            // infinite. The distribution then has all its mass on a single success count (0 or N),
            // and only that count gets log probability 0.
            if (Double.isInfinite(binomial.logProbSuccess) || binomial.logProbSuccess == 0.0 || Double.isInfinite(binomial.chanceTermOne) || Double.isInfinite(binomial.chanceTermTwo))
            {
                // only one success count is possible
                int successes;

                if (CausalUtils.isPositiveInfinity(binomial.logProbSuccess))
                {
                    successes = binomial.trialCount;
                }
                else if (CausalUtils.isNegativeInfinity(binomial.logProbSuccess))
                {
                    successes = 0;
                }
                else
                {
                    successes = (int)Math.round(SpecialFunctions.exp(binomial.logProbSuccess) * binomial.trialCount);
                }

                if (successCount != successes)
                {
                    // log(0) is negative infinity and log(1) is 0.
                    return Math.log(0);
                }
                else
                {
                    return Math.log(1);
                }
            }
            else
            {
                // loggamma(N+1) - loggamma(k+1) - loggamma(N-k+1) plus the probability terms
                log = SpecialFunctions.logGamma(binomial.trialCount + 1) -
                          binomial.chanceTermOne * SpecialFunctions.logGamma(successCount + 1) -
                          binomial.chanceTermTwo * SpecialFunctions.logGamma(binomial.trialCount - successCount + 1) +
                          successCount * binomial.logProbSuccess + (binomial.trialCount - successCount) *
                          SpecialFunctions.logOneMinusExp(-binomial.logProbSuccess);
            }
        }
        else
        {
            // count out of range, so the log probability is -infinity
            log = Double.NEGATIVE_INFINITY;
        }

        return log;
    }

    /**
     * Requires at least one trial and a probability in [0,1]. Stores log p, so p = 0 becomes
     * negative infinity.
     */
    private Binomial(final int trialCount, final double probSuccess){
        if (trialCount <= 0){
            throw new IllegalArgumentException("Trial count cannot be less than one.");
        }else if (probSuccess < 0.0){
            throw new IllegalArgumentException("Probability of success cannot be negative.");
        }else if (probSuccess > 1.0){
            throw new IllegalArgumentException("Probability of success cannot be greater than 1.");
        }

        this.trialCount = trialCount;
        logProbSuccess = SpecialFunctions.log(probSuccess);
        chanceTermOne = 1.0;
        chanceTermTwo = 1.0;
    }
}
