/*
 * Checks that EqualFrequencies cuts weighted values into intervals that hold about equal weight.
 * values builds WeightedValue entries and leaves a NaN entry without a value, so it counts as
 * missing. discretize runs the discretizer with a suggested bin count and the infinite-extremes
 * flag, returning each interval's string form.
 */
package com.selreto.data.discovery;

import static org.junit.Assert.assertEquals;

import com.selreto.Interval;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class EqualFrequenciesTest {

    private static List<WeightedValue> values(double[] values, double[] weights) {
        List<WeightedValue> result = new ArrayList<WeightedValue>();
        for (int i = 0; i < values.length; i++) {
            WeightedValue value = new WeightedValue();
            if (!Double.isNaN(values[i])) {
                value.setValue(values[i]);
            }
            value.setWeight(weights[i]);
            result.add(value);
        }
        return result;
    }

    private static List<String> discretize(List<WeightedValue> values, int bins, boolean infiniteExtremes) {
        DiscretizationOptions options = new DiscretizationOptions();
        options.setSuggestedBinCount(bins);
        options.setInfiniteExtremes(infiniteExtremes);
        List<String> result = new ArrayList<String>();
        for (Interval<Double> interval : new EqualFrequencies().discretizeWeighted(values, options, "X")) {
            result.add(interval.toString());
        }
        return result;
    }

    /**
     * Cuts at the weighted quartiles of 1 (weight 2, given twice), 2, 3, 4, 5, 6 and a missing value:
     * the first quartile falls on the minimum and is dropped.
     */
    @Test
    public void cutsAtWeightedQuantiles() {
        double nan = Double.NaN;
        // Leaving out the missing value's weight 5, the weights total 8. The cumulative weights
        // over 1, 2, 3, 4, 5, 6 are 3, 4, 5, 6, 7, 8, so the quarter points 2, 4 and 6 land on 1,
        // 2 and 4.
        List<WeightedValue> values = values(new double[] {4, 1, 6, 2, nan, 1, 3, 5}, new double[] {1, 2, 1, 1, 5, 1, 1, 1});
        assertEquals(Arrays.asList("[1.0, 2.0]", "[2.0, 4.0]", "[4.0, 6.0]"), discretize(values, 4, false));
        // Infinite extremes only widen the outer ends, and the inner cuts stay at 2 and 4.
        assertEquals(Arrays.asList("[-Infinity, 2.0]", "[2.0, 4.0]", "[4.0, Infinity]"), discretize(values, 4, true));
    }

    /** Fewer distinct values than bins give fewer bins; one value gives [v, v]; none give none. */
    @Test
    public void fewValues() {
        assertEquals(Arrays.asList("[1.0, 2.0]"), discretize(values(new double[] {1, 2}, new double[] {1, 1}), 10, false));
        assertEquals(Arrays.asList("[3.0, 3.0]"), discretize(values(new double[] {3, 3}, new double[] {1, 1}), 10, false));
        // With no values the result is empty, even with infinite extremes.
        assertEquals(Arrays.asList(), discretize(values(new double[0], new double[0]), 10, true));
    }
}
