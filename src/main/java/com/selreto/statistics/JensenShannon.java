package com.selreto.statistics;

import com.selreto.Distribution;
import com.selreto.RandomDefault;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.Arrays;
import java.util.List;

/**
 * Calculates the Jensen Shannon divergence between two or more distributions.
 * <p><p></p>
 * Jensen Shannon divergence = information([weighted average distribution]) - weighted average(information([each distribution]))
 * <p><p></p>
 * For two distributions with uniform weights [p] and [q], the Jensen Shannon divergence can be calculated from the Kullback Leibler divergence:
 * [Jensen Shannon divergence(p, q) = 0.5 Kullback Leibler divergence(p, 0.5 p + 0.5 q) + 0.5 Kullback Leibler divergence(q, 0.5 p + 0.5 q)
 */
public final class JensenShannon {

    /**
     * Static methods only.
     */
    private JensenShannon() {
    }


    /**
     * Calculates the Jensen Shannon divergence between two distributions.
     * @param p A probability distribution
     * @param q Another probability distribution
     * @param logarithm The logarithm base to use.
     */
    public static double divergence(final Distribution p, final Distribution q, final LogarithmBase logarithm) {

        // Uniform weights, the only weights the discrete two-distribution path accepts.
        final List<Distribution> distributionList = Arrays.asList(p, q);
        final List<Double> weightList = Arrays.asList(0.5, 0.5);

        return JensenShannon.divergence(distributionList, weightList, logarithm);

    }


    /**
     * Calculates the Jensen Shannon divergence between two or more distributions.
     * @param distributions A sequence of probability distributions.
     * @param weights A sequence of weights. The number of weights must match the number of distributions. The weights should combine to produce a probability distribution.
     * @param logarithm The logarithm base to use.
     */
    private static double divergence(List<Distribution> distributions, List<Double> weights, final LogarithmBase logarithm) {

        if (distributions == null) {
            throw new NullPointerException("distributions");
        }

        if (weights == null) {
            throw new NullPointerException("weights");
        }

        if (distributions.size() < 2) {
            throw new IllegalArgumentException("A minimum of 2 distributions is required");
        }

        if (weights.size() != distributions.size()) {
            throw new IllegalArgumentException("weight count must match distribution count");
        }

        boolean discrete = false;
        boolean continuous = false;

        for (int i = 0; i < distributions.size(); i++) {

            final Distribution distribution = distributions.get(i);

            if (distribution == null) {
                throw new NullPointerException("distributions cannot be null");
            }

            JensenShannon.validateDistribution(distribution);

            // check normalized
            final double sum = distribution.getTable().sum();

            // The tolerance of 1e-6 allows rounding in normalized tables. For continuous
            // distributions the sum is the single table entry, which must be 1.
            if (Math.abs(sum - 1d) > 1e-6) {
                throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1).  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
            }

            // Each distribution is checked only against the one before it; since equality chains,
            // all end up with the same variables. Variable types are therefore taken from the
            // first distribution alone.
            if (i > 0) {

                final Distribution previousDistribution = distributions.get(i - 1);

                final boolean match = (distribution.getSortedVariables().size() == previousDistribution.getSortedVariables().size())
                        && (distribution.getSortedVariables().containsAll(previousDistribution.getSortedVariables(), false));

                if (!match) {
                    throw new IllegalArgumentException("The variables in each distribution must match");
                }

            } else {

                // gather some statistics
                for (int j = 0; j < distribution.getSortedVariables().size(); j++) {

                    // Every variable that is not continuous counts as discrete.
                    if (distribution.getSortedVariables().get(j).getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                        continuous = true;
                    } else {
                        discrete = true;
                    }
                }

            }
        }

        if (discrete && continuous) {
            throw new UnsupportedOperationException("Mixed discrete / continuous distributions not currently supported");
        }

        if (distributions.size() == 2) {

            if (continuous) {
                final RandomDefault random = new RandomDefault(0);
                // The boolean flag is true only for LogarithmBase.TWO.
                return InformationMeasures.jensenShannonDivergence(distributions.get(0), distributions.get(1), weights.get(0), weights.get(1), random, logarithm == LogarithmBase.TWO);
            } else {
                // Exact comparison: a weight such as 0.4999999 is rejected as non-uniform.
                if (weights.get(0) == 0.5 && weights.get(1) == 0.5) {

                    // reduce to two Kullback Leibler divergence calculations against the weighted mixture w
                    final Distribution w = distributions.get(0).copy();

                    w.getTable().multiplyInPlace(weights.get(0));

                    // w = 0.5 dist1 + 0.5 dist2
                    for (int i = 0; i < w.getTable().size(); i++) {

                        final double value2 = weights.get(1) * distributions.get(1).getTable().get(i);

                        w.getTable().set(i, w.getTable().get(i) + value2);

                    }

                    final double kullbackLeibler1 = KullbackLeibler.divergence(w, distributions.get(0), logarithm);
                    final double kullbackLeibler2 = KullbackLeibler.divergence(w, distributions.get(1), logarithm);

                    // For example, p = [1,0] and q = [0,1] give w = [0.5,0.5]. Each divergence is
                    // 1 bit in base two, so the result is 1 bit.
                    final double result = 0d + weights.get(0) * kullbackLeibler1 + weights.get(1) * kullbackLeibler2;
                    return result;
                } else {
                    throw new UnsupportedOperationException("Non uniform weights not yet supported");
                }
            }
        } else {
            throw new UnsupportedOperationException("Only currently supported for 2 distributions");
        }

    }


    /**
     * Only joint distributions over probability variables are accepted.
     */
    private static void validateDistribution(final Distribution distribution) {

        // just check we have joint
        for (VariableContext context : distribution.getSortedVariables()) {
            // A tail variable makes the distribution conditional, not joint.
            if (context.isTail()) {
                throw new UnsupportedOperationException("Tail (conditional) variables not supported");
            }
            if (context.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
            }
        }
    }

}
