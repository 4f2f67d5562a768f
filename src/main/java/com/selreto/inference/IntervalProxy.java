/*
 * Wraps an interval of doubles for expressions, copying its two ends into the public fields when
 * built. Membership tests and comparisons with a Double go to the wrapped interval. TakeSample
 * draws uniformly between the ends.
 */
package com.selreto.inference;

import com.selreto.Interval;

@ExpressionTypePresent
final class IntervalProxy implements Comparable<Double>
{

    private Interval<Double> interval;
    public @ExpressionMemberPresent final double Minimum;
    public @ExpressionMemberPresent final double Maximum;

    public IntervalProxy(Interval<Double> interval) {
        this.interval = interval;
        this.Minimum = interval.getMinimum();
        this.Maximum = interval.getMaximum();
    }

    public final @ExpressionMemberPresent boolean Contains(double item) {
        return interval.contains(item);
    }

    public final @ExpressionMemberPresent double TakeSample(RandomProxy random) {

        if (Double.isInfinite(Maximum) || Double.isInfinite(Minimum)) {
            // sampling is only supported for finite intervals
            throw new UnsupportedOperationException("[IntervalProxy.TakeSample] not supported with infinite extremes.");
        }

        // uniformly sample the range

        double range = Maximum - Minimum;
        // Scales a random fraction onto the range: with Minimum 2, Maximum 6 and a draw of 0.25,
        // the value is 2 + 0.25 * 4 = 3.
        double value = Minimum + random.NextDouble() * range;
        return value;
    }

    @Override
    public final int compareTo(Double o) {
        // The sign comes from the wrapped interval's own compareTo against the value.
        return interval.compareTo(o);
    }

}
