package com.selreto.data.discovery;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Discretizes continuous values into intervals that each hold about the same total weight.
 */
public final class EqualFrequencies {

    /**
     * Creates a discretizer.
     */
    public EqualFrequencies() {
    }

    /**
     * Discretizes weighted values into intervals cut at their weighted quantiles.
     * <p>
     * With total weight W and k suggested bins, cut i (1 &le; i &lt; k) is the smallest value whose
     * cumulative weight reaches i·W/k. Equal cuts, and cuts at the smallest or largest value, are
     * dropped, so fewer distinct values give fewer bins. The intervals are ascending and contiguous,
     * and run from the smallest value through the cuts to the largest; the first is closed and the
     * others are open at their minimum, so every value lies in exactly one of them, a cut in the
     * lower. With infinite extremes the outer ends are negative and positive infinity. A single
     * distinct value v gives [v, v]; no values give no intervals.
     * </p>
     *
     * @param values The values, read once. Null values are skipped.
     * @param options The number of bins and whether the extremes are infinite.
     * @param name The name of the values, used in messages.
     * @return The intervals, in ascending order.
     */
    public final List<Interval<Double>> discretizeWeighted(Iterable<WeightedValue> values, DiscretizationOptions options, String name) {
        if (values == null) {
            throw new NullPointerException("values");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        List<double[]> sorted = new ArrayList<double[]>();
        for (WeightedValue weightedValue : values) {
            Double value = weightedValue.getValue();
            if (value == null) {
                continue;
            }
            if (Double.isNaN(value)) {
                throw new IllegalArgumentException(String.format("NaN value found in [%s].", name));
            }
            sorted.add(new double[] { value, weightedValue.getWeight() });
        }

        List<Interval<Double>> intervals = new ArrayList<Interval<Double>>();
        if (sorted.isEmpty()) {
            return intervals;
        }

        Collections.sort(sorted, (x, y) -> Double.compare(x[0], y[0]));

        // merge equal values, summing their weights
        List<double[]> distinct = new ArrayList<double[]>();
        double total = 0;
        for (double[] item : sorted) {
            double[] last = distinct.isEmpty() ? null : distinct.get(distinct.size() - 1);
            if (last != null && last[0] == item[0]) {
                last[1] += item[1];
            } else {
                distinct.add(item);
            }
            total += item[1];
        }

        double minimum = distinct.get(0)[0];
        double maximum = distinct.get(distinct.size() - 1)[0];

        if (minimum == maximum) {
            intervals.add(new Interval<Double>(minimum, maximum, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
            return intervals;
        }

        List<Double> bounds = new ArrayList<Double>();
        bounds.add(minimum);

        int binCount = options.getSuggestedBinCount();
        // a cumulative weight within rounding of the quantile reaches it
        double tolerance = 1e-12 * Math.abs(total);
        int index = 0;
        double cumulative = distinct.get(0)[1];
        for (int i = 1; i < binCount; i++) {
            double quantile = i * total / binCount;
            while (cumulative < quantile - tolerance && index < distinct.size() - 1) {
                index++;
                cumulative += distinct.get(index)[1];
            }
            double cut = distinct.get(index)[0];
            if (cut != minimum && cut != maximum && cut != bounds.get(bounds.size() - 1)) {
                bounds.add(cut);
            }
        }

        bounds.add(maximum);

        if (options.getInfiniteExtremes()) {
            bounds.set(0, Double.NEGATIVE_INFINITY);
            bounds.set(bounds.size() - 1, Double.POSITIVE_INFINITY);
        }

        for (int i = 0; i + 1 < bounds.size(); i++) {
            intervals.add(new Interval<Double>(bounds.get(i), bounds.get(i + 1), i == 0 ? IntervalEndPoint.CLOSED : IntervalEndPoint.OPEN, IntervalEndPoint.CLOSED));
        }

        return intervals;
    }
}
