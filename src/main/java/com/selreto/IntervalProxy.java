/*
 * Wraps an interval of doubles for expression use, copying its bounds into public fields at
 * construction and delegating Contains and compareTo to the wrapped interval.
 */
package com.selreto;

@ExpressionTypePresent
final class IntervalProxy implements Comparable<Double> {

    public IntervalProxy(Interval<Double> interval) {
        this.interval = interval;
        this.Minimum = interval.getMinimum();
        this.Maximum = interval.getMaximum();
    }

    private Interval<Double> interval;
    @ExpressionMemberPresent
    public final double Minimum;
    @ExpressionMemberPresent
    public final double Maximum;

    @ExpressionMemberPresent
    public final boolean Contains(double number) {
        return interval.contains(number);
    }

    @ExpressionMemberPresent
    public final double TakeSample(RandomProxy random) {
        // A finite range is required because the sample is scaled by the interval's width.
        if (Double.isInfinite(Maximum) || Double.isInfinite(Minimum))
            throw new UnsupportedOperationException("[IntervalProxy.TakeSample] not supported with infinite extremes.");
        double epsilon = Maximum - Minimum;
        // With bounds 2 and 5 and a random value of 0.5, the sample is 0.5 * 3 + 2 = 3.5.
        return (random.NextDouble() * epsilon) + Minimum;
    }

    @Override
    public final int compareTo(Double value) {
        return interval.compareTo(value);
    }

}
