/*
 * Models a one-dimensional distribution as a histogram that is uniform inside each finite
 * interval. learn sorts weighted values into equal-frequency bins and sums their weights. The
 * constructor turns those per-interval counts into normalized cumulative probabilities. cdf and
 * inverseCdf then map between values and probabilities by linear interpolation inside a single
 * interval. Both lookups binary-search ordered arrays and depend on the cumulative array rising
 * monotonically to exactly 1.0. All three fields are assigned only in the constructor and are only
 * read afterwards.
 */
package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.data.discovery.DiscretizationOptions;
import com.selreto.data.discovery.EqualFrequencies;
import com.selreto.data.discovery.WeightedValue;

import java.util.ArrayList;
import java.util.List;

public final class HistogramDensity implements EmpiricalDensity {

    /**
     * Raw weight per interval, at the same index as the matching entry of intervals.
     */
    private double[] counts;
    /**
     * Entry i holds the share of total weight in intervals 0..i, so entries never decrease and the
     * last one is exactly 1.0; counts 1 and 3 give 0.25 and 1.0.
     */
    private double[] cumulativeProbabilities;
    /**
     * Own list of the constructor's intervals, kept in the order given; findIntervalIndex needs
     * them sorted ascending.
     */
    private List<Interval<Double>> intervals;

    @Override
    public final double inverseCdf(double probability) {
        if (probability <= 0 || probability >= 1) {
            throw new IllegalArgumentException("Probability argument must be in the range (0,1)");
        }
        // On a miss the complement gives the first index whose cumulative value exceeds
        // probability. Because the last entry is 1.0 and probability is below 1, that index is
        // always inside the array.
        int index = findCumulativeIndex(cumulativeProbabilities, probability);
        if (index < 0) {
            index = ~index;
        }
        // An exact match may be a zero-count interval sharing its predecessor's cumulative value.
        while (index > 0 && cumulativeProbabilities[index - 1] == probability) {
            index--;
        }

        Interval<Double> interval = intervals.get(index);

        double previousCumulativeProbability = (index > 0) ? cumulativeProbabilities[index - 1] : 0;
        double cumulativeProbabilityRange = cumulativeProbabilities[index] - previousCumulativeProbability;
        double numerator = probability - previousCumulativeProbability;
        // For non-negative counts the range is positive: the chosen entry exceeds its
        // predecessor's value. With cumulative 0.25 and 1.0 and probability 0.625, index 1 gives
        // (0.625 - 0.25) / 0.75 = 0.5, which is the interval's midpoint.
        double proportionWithinInterval = numerator / cumulativeProbabilityRange;

        return interval.getMinimum() + proportionWithinInterval * (interval.getMaximum() - interval.getMinimum());
    }

    public HistogramDensity(List<Interval<Double>> intervals, List<Double> intervalCounts) {

        if (intervals == null) {
            throw new NullPointerException("intervals");
        }
        if (intervalCounts == null) {
            throw new NullPointerException("intervalCounts");
        }

        if (intervals.size() <= 0) {
            throw new IllegalArgumentException("Intervals count must be greater than zero.");
        }
        if (intervalCounts.size() != intervals.size()) {
            throw new IllegalArgumentException("intervalCounts count does not equal intervals count.");
        }

        // Copies the arguments into a list and an array owned by this instance, so later edits to
        // the caller's lists do not change this density.
        this.intervals = new ArrayList<>(intervals.size());
        this.counts = new double[intervals.size()];
        for (int i = 0; i < intervals.size(); i++) {
            this.intervals.add(intervals.get(i));
            this.counts[i] = intervalCounts.get(i);
        }

        cumulativeProbabilities = new double[this.intervals.size()];

        double total = 0;
        for (int i = 0; i < counts.length; i++) {
            Interval<Double> interval = this.intervals.get(i);
            // Interpolation in cdf and inverseCdf needs each interval to have a finite width.
            if (Double.isInfinite(interval.getMinimum()) || Double.isInfinite(interval.getMaximum()))
                throw new UnsupportedOperationException("Not supported for infinite end points");

            // Builds a running sum that the next loop divides by total; counts 1 and 3 become 1
            // and 4, then 0.25 and 1.0.
            cumulativeProbabilities[i] = counts[i];
            total += counts[i];
            if (i > 0) {
                cumulativeProbabilities[i] += cumulativeProbabilities[i - 1];
            }
        }

        for (int i = 0; i < counts.length; i++) {
            cumulativeProbabilities[i] /= total;
        }

        // fix rounding errors at the top
        cumulativeProbabilities[cumulativeProbabilities.length - 1] = 1.0;
    }

    @Override
    public final double cdf(double value) {
        if (Double.isNaN(value))
            throw new IllegalArgumentException("NaN detected");

        if (InformationStatistics.isNegativeInfinity(value)) {
            return 0.0;
        }
        if (InformationStatistics.isPositiveInfinity(value)) {
            return 1.0;
        }
        if (Double.isNaN(value))
            throw new IllegalArgumentException("NaN value detected.");

        // A non-negative index means the value lies in that interval. A negative result encodes an
        // insertion point: 0 means below every interval and size means above every interval. Any
        // other insertion point is a gap between intervals and is rejected.
        int index = findIntervalIndex(intervals, value);
        if (index < 0) {
            index = ~index;
            if (index == 0)
                return 0.0;
            if (index == intervals.size())
                return 1.0;
            throw new IllegalStateException();
        }

        Interval<Double> interval = intervals.get(index);
        // Example: value 15 is halfway through [10,20). With cumulative 0.25 and 1.0 the result is
        // 0.25 + 0.5 * 0.75 = 0.625. An interval with no width gives its whole share.
        double width = interval.getMaximum() - interval.getMinimum();
        double proportionWithinInterval = width == 0 ? 1 : (value - interval.getMinimum()) / width;

        double previousCumulativeProbability = (index > 0) ? cumulativeProbabilities[index - 1] : 0;
        double cumulativeProbabilityRange = cumulativeProbabilities[index] - previousCumulativeProbability;
        double result = previousCumulativeProbability + proportionWithinInterval * cumulativeProbabilityRange;

        return result;
    }

    /**
     * Binary search that returns the matching index or the bitwise complement of the insertion
     * point. Searching 0.5 in {0.25, 1.0} ends with left at 1 and returns -2, and callers test the
     * sign to tell a miss from a hit.
     */
    private static int findCumulativeIndex(double[] cumulativeProbabilities, double probability) {
        int left = 0;
        int right = cumulativeProbabilities.length - 1;

        while (left <= right) {
            int diff = right - left;
            int shift = 1;
            // Halving the difference keeps the midpoint from overflowing, as left + right could.
            int mid = left + (diff >> shift);

            int compare = Double.valueOf(cumulativeProbabilities[mid]).compareTo(probability);

            if (compare == 0) {
                return mid;
            }

            if (compare < 0) {
                // go up
                left = mid + 1;
            } else {
                // go down
                right = mid - 1;
            }
        }
        return ~left;
    }

    /**
     * Same search scheme as findCumulativeIndex. Zero from Interval.compareTo is taken as a hit,
     * and a negative result as the interval lying below value.
     */
    private static int findIntervalIndex(List<Interval<Double>> intervals, double value) {

        int left = 0;
        int right = intervals.size() - 1;

        while (left <= right) {
            int diff = right - left;
            int shift = 1;
            int mid = left + (diff >> shift);

            Interval<Double> interval = intervals.get(mid);
            int compare = interval.compareTo(value);

            if (compare == 0) {
                return mid;
            }

            if (compare < 0) {
                // go up
                left = mid + 1;
            } else {
                // go down
                right = mid - 1;
            }
        }
        return ~left;
    }

    /**
     * Iterates values twice: once inside discretizeWeighted to choose bins, and again to total the
     * weights per bin. The iterable must therefore yield the same values on each pass. The
     * resulting counts go to the constructor, which normalizes them.
     */
    public static HistogramDensity learn(Iterable<WeightedValue> values, HistogramDensityOptions options) {

        if (values == null) {
            throw new NullPointerException("values");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        List<Interval<Double>> bins;
        EqualFrequencies equalFrequencies = new EqualFrequencies();
        DiscretizationOptions discretizeOptions = new DiscretizationOptions();
        discretizeOptions.setSuggestedBinCount(options.getSuggestedBinCount());
        // Asks for bounded outer bins; the checks below still reject an infinite outer edge, which
        // the constructor could not handle.
        discretizeOptions.setInfiniteExtremes(false);

        // learn bins
        bins = equalFrequencies.discretizeWeighted(values, discretizeOptions, "Values");

        if (InformationStatistics.isNegativeInfinity(bins.get(0).getMinimum())) {
            throw new IllegalStateException("Negative infinity detected");
        }

        if (InformationStatistics.isPositiveInfinity(bins.get(bins.size() - 1).getMaximum())) {
            throw new IllegalStateException("Positive infinity detected");
        }

        double[] binCounts = new double[bins.size()];

        for (WeightedValue weightedValue : values) {
            // Null values are skipped for counting, so they add no weight to any bin.
            if (weightedValue.getValue() == null)
                continue;
            int binIndex = findIntervalIndex(bins, weightedValue.getValue());
            // A value outside every learned bin is rejected rather than being dropped silently.
            if (binIndex < 0) {
                throw new IllegalStateException();
            } else {
                binCounts[binIndex] = binCounts[binIndex] + weightedValue.getWeight();
            }
        }

        HistogramDensity result = new HistogramDensity(bins, InformationStatistics.toList(binCounts));

        return result;
    }
}
