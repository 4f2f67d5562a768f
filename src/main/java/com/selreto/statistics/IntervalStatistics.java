package com.selreto.statistics;

import com.selreto.Interval;
import com.selreto.StateValueType;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;

/**
 * Calculates the mean and variance for one dimensional interval distributions.
 */
public final class IntervalStatistics {


    private double mean;
    /**
     * Gets the mean of the interval.
     */
    public final double getMean() {
        return this.mean;
    }


    private double variance;
    /**
     * Gets the variance of the interval.
     */
    public final double getVariance() {
        return this.variance;
    }


    /**
     * Private, so instances come only from the two calculate methods.
     */
    private IntervalStatistics(final double mean, final double variance) {
        this.mean = mean;
        this.variance = variance;
    }


    /**
     * Calculate interval statistics from a table referencing a univariate interval variable.
     * @param table A table referencing a univariate interval variable.
     */
    public static IntervalStatistics calculate(final Table table) {

        // The mode is fixed at TRUNCATE, so any state with an infinite bound throws instead of
        // being approximated.
        final int infiniteExtremes = InfiniteExtremes.TRUNCATE;

        if (table.getSortedVariables().size() != 1) {
            throw new IllegalArgumentException("Only supported for a single variable.");
        }

        final Variable variable = table.getSortedVariables().get(0).getVariable();

        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("This function is only supported for discrete variables.");
        }

        if (variable.getStateValueType() != StateValueType.DOUBLE_INTERVAL) {
            throw new IllegalArgumentException("Only supported for [StateValueType] = [DoubleInterval.");
        }

        double mean = 0d;

        double sumXSquared = 0d;

        // Relies on table entry i belonging to state i of the single variable.
        for (int index = 0; index < table.size(); index++) {


            final Interval statement = (Interval) variable.getStates().get(index).getValue();

            final double probability = table.get(index);

            boolean truncate = infiniteExtremes == InfiniteExtremes.TRUNCATE;

            if (truncate) {

                if (Double.isInfinite((Double) statement.getMinimum()) || Double.isInfinite((Double) statement.getMaximum())) {
                    throw new UnsupportedOperationException("Not supported for infinite extremes.");
                }

            } else {
                final double min = (Double) statement.getMinimum();
                final double max = (Double) statement.getMaximum();
                if (Double.isInfinite(min) && Double.isInfinite(max)) {
                    throw new UnsupportedOperationException("Not supported when interval minimum and maximum are both infinite.");
                }
            }

            double min = (Double) statement.getMinimum();
            double max = (Double) statement.getMaximum();

            // A half-open interval is reduced to the single point at its finite end, which gives
            // it zero variance.
            if (InformationMeasures.isNegativeInfinity(min)) {
                min = max;
            }
            if (Double.POSITIVE_INFINITY == (max)) {
                max = min;
            }

            final IntervalStatistics statistics = IntervalStatistics.calculate(min, max);

            mean += probability * statistics.getMean();

            final double meanSquared = (statistics.getMean() * statistics.getMean());

            // we use the formula
            // variance(X) = E(X^2) - E(X)^2
            //
            // note:
            // E(X^2) = variance(X) + E(X)^2
            sumXSquared += probability * (statistics.getVariance() + meanSquared);

        }

        // Law of total variance. For example, [0,2] and [2,4] each with probability 0.5 give a
        // mean of 2, E(X^2) = 0.5*(1/3+1) + 0.5*(1/3+9) = 5.333 and a variance of 1.333, the same
        // as a uniform distribution on [0,4].
        final double variance = sumXSquared - Math.pow(mean, 2);
        return new IntervalStatistics(mean, variance);

    }


    /**
     * Calculate a interval statistics with a given minimum and maximum.
     * @param min The minimum value.
     * @param max The maximum value.
     */
    public static IntervalStatistics calculate(final double min, final double max) {

        // An unbounded uniform distribution has no finite mean or variance.
        if (Double.isInfinite(min) || Double.isInfinite(max)) {
            throw new UnsupportedOperationException("Interval statistics does not supported for infinite values.");
        }

        final double width = max - min;
        // Uniform distribution moments. For example, [2,8] has width 6, variance 36/12 = 3 and
        // mean 5.
        final double variance = (width * width) / 12d;
        final double mean = min + (width / 2d);
        return new IntervalStatistics(mean, variance);
    }

    /**
     * Modes for handling interval states that have an infinite extreme.
     */
    static final class InfiniteExtremes {
        public static final int TRUNCATE = 1;
        private static int allowHalfOpen = 2;
    }
}
