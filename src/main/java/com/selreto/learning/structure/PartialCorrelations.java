/*
 * Runs a partial-correlation independence test for variables x and y of a Gaussian that has no
 * discrete variables and no continuous tail. It divides the joint by its marginal over the other
 * head variables, which leaves x and y conditioned on the rest. It then reads their variances and
 * covariance and forms a correlation clamped to [-1, 1]. That correlation drives either a Pearson
 * t test or a Fisher z test, where each condition on the edge removes one degree of freedom. The
 * resulting p value is wrapped in a result bound to the edge.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PartialCorrelations
{
    public static CorrelationResult partialCorrelationTest(Edge edge, CLGaussian gaussian, int x, int y, double localWeightedCaseCount, IndependenceOptions operatorOptions, Boolean fastUserCiTests)
    {
        // The edge is needed later for its condition count and for the result, so a null edge
        // fails before any work.
        if (edge == null)
        {
            throw new NullPointerException();
        }

        // Only purely continuous Gaussians are handled: any discrete variable in the table is
        // unsupported, and a non-empty continuous tail is an illegal state.
        if (gaussian.getTable().getSortedVariables().size() > 0)
        {
            throw new UnsupportedOperationException();
        }

        if (gaussian.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        Double userTest = null;

        // In strict mode, every sorted variable except x and y becomes the conditioning set for
        // Combinations2.independenceTest, and its value is carried into the result. Otherwise
        // userTest stays null.
        if (operatorOptions.isStrict())
        {
            List<VariableContext> condition = new ArrayList<VariableContext>();

            for (int i = 0; i < gaussian.getSortedVariables().size(); i++)
            {
                if (i != x && i != y)
                {
                    condition.add(gaussian.getSortedVariables().get(i));
                }
            }

            userTest = Combinations2.independenceTest(gaussian, Arrays.asList(gaussian.getSortedVariables().get(x)), Arrays.asList(gaussian.getSortedVariables().get(y)), condition, false);
        }

        double sampleCovariance;
        double rho = 0;
        double stdevX = 0;
        double stdevY = 0;

        final CLGaussian finalGaussian;

        // x and y index the continuous head list, so the caller's indices must follow that list's
        // order.
        List<VariableContext> sortedHead = new ArrayList<VariableContext>();

        for (int i = 0; i < gaussian.getSortedContinuousHead().size(); i++)
        {
            if (i != x && i != y)
            {
                sortedHead.add(gaussian.getSortedContinuousHead().get(i));
            }
        }

        final CLGaussian m = new CLGaussian(sortedHead);
        m.marginalize(gaussian);

        finalGaussian = gaussian.divide(m);

        // In the ratio's head, x and y may sit at other positions, so each is looked up by its
        // variable.
        int i1 = finalGaussian.getSortedContinuousHead().indexOf(gaussian.getSortedContinuousHead().get(x), false);
        int i2 = finalGaussian.getSortedContinuousHead().indexOf(gaussian.getSortedContinuousHead().get(y), false);

        // Row 0 is read. The stdevX and stdevY variables hold variances until the square roots are
        // taken below.
        stdevX = finalGaussian.getVariance(0, i1);
        stdevY = finalGaussian.getVariance(0, i2);
        sampleCovariance = finalGaussian.getCovariance(0, i1, i2);


        if (stdevX < 0 || stdevY < 0)
        {
            // Not positive definite
            rho = 0;
        }
        else
        {
            stdevX = Math.sqrt(stdevX);
            stdevY = Math.sqrt(stdevY);

            // With fast tests on, any covariance whose magnitude is below 0.01 counts as zero
            // correlation.
            if (fastUserCiTests != null && fastUserCiTests && Math.abs(sampleCovariance) < 0.01)
            {
                rho = 0;
            }
            else if (Math.abs(sampleCovariance) < 0.0000001)
            {
                // Covariances below 1e-7 count as zero even when fast tests are off.
                rho = 0;
            }
            else
            {
                double d = stdevX * stdevY;

                if (d == 0)
                {
                    // Stdev is 0
                    rho = 0;
                }
                else
                {
                    // Example: a covariance of 0.6 with standard deviations 1 and 0.5 gives 1.2,
                    // which is clamped to 1. Values past ±1 would make the square root and
                    // logarithms below NaN.
                    double r = sampleCovariance / d;

                    if (r < -1)
                    {
                        r = -1;
                    }
                    else if (r > 1)
                    {
                        r = 1;
                    }

                    rho = r;
                }
            }
        }

        double nonZeroRho = rho;

        // rho can be NaN only if a variance or the covariance is NaN, because comparisons with NaN
        // fail and fall through to the division.
        if (Double.isNaN(nonZeroRho))
        {
            throw new IllegalStateException("NaN detected");
        }

        double df;
        // Each condition on the edge costs one degree of freedom in both tests.
        int conditionCount = edge.getConditions().size();

        switch (operatorOptions.getMethod())
        {
            case PEARSON_LINEAR_CORRELATION:
                // df = n − k − 2, floored at 1. Example: 50 weighted cases, 3 conditions and rho
                // 0.3 give df 45 and t = 0.3/√0.91 × √45 ≈ 2.11.
                df = Math.max(1.0, localWeightedCaseCount - conditionCount - 2.0);
                double d = df;
                double z = nonZeroRho / Math.sqrt(1 - nonZeroRho * nonZeroRho);
                z *= Math.sqrt(d);
                StudentTCdf studentTCdf = new StudentTCdf(df);
                // A NaN case count passes through Math.max into df and makes z NaN.
                if (Double.isNaN(z))
                {
                    throw new IllegalArgumentException("NaN detected");
                }
                // Two-sided p value from the t distribution. rho of exactly ±1 gives an infinite t
                // and p 0.
                double p = 2 * studentTCdf.cdf(-Math.abs(z));
                return new PearsonResult(edge, rho, df, p, z, userTest);
            case FISHER_Z_TEST:
                // Fisher transform atanh(rho). Example: rho 0.3 gives z0 ≈ 0.3095; with 50 cases
                // and 3 conditions, df = 44 and z ≈ 2.05.
                double z0 = 0.5 * (Math.log(1 + nonZeroRho) - Math.log(1 - nonZeroRho));
                df = Math.max(1.0, localWeightedCaseCount - conditionCount - 3.0);
                z = Math.sqrt(df) * z0;
                NormalDistribution normalDistribution = new NormalDistribution(0, 1);
                // Two-sided p value from the standard normal upper tail at |z|.
                p = 2 * normalDistribution.tailProbability(Math.abs(z));
                return new FisherZResult(edge, rho, df, p, z, userTest);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Set once by the constructor and exposed only through getters; the static test does not read
     * them.
     */
    private double localLogLikelihood;

    private double weightedCaseCount;

    public enum Method
    {
        FISHER_Z_TEST,

        PEARSON_LINEAR_CORRELATION
    }

    public PartialCorrelations(double localLogLikelihood, double weightedCaseCount)
    {
        this.localLogLikelihood = localLogLikelihood;
        this.weightedCaseCount = weightedCaseCount;
    }

    public double getLocalLogLikelihood()
    {
        return this.localLogLikelihood;
    }

    public double getWeightedCaseCount()
    {
        return this.weightedCaseCount;
    }

    final static class PearsonResult extends CorrelationResult
    {
        public PearsonResult(Edge edge, double correlation, double df, double p, double z, Double userTest)
        {
            super(edge, correlation, df, p, userTest);
        }
    }


    final static class FisherZResult extends CorrelationResult
    {
        public FisherZResult(Edge edge, double correlation, double df, double p, double z, Double userTest)
        {
            super(edge, correlation, df, p, userTest);
        }
    }


    /**
     * Common base of both test results, passing the edge, p value and userTest to ScoredItem.
     */
    static class CorrelationResult extends ScoredItem
    {
        public CorrelationResult(Edge edge, double correlation, double df, double p, Double userTest)
        {
            super(edge, p, userTest);
        }
    }

}
