package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.data.discovery.WeightedValue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class HistogramDensityTest {

    private static Interval<Double> closed(double minimum, double maximum) {
        return new Interval<Double>(minimum, maximum, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED);
    }

    /** Cdf and inverse cdf of counts 1 and 3 over [0,10] and [10,20]. */
    @Test
    public void cdfAndInverse() {
        HistogramDensity density = new HistogramDensity(Arrays.asList(closed(0, 10), closed(10, 20)), Arrays.asList(1.0, 3.0));
        assertEquals(0.625, density.cdf(15), 1e-12);
        assertEquals(40.0 / 3, density.inverseCdf(0.5), 1e-12);
        assertEquals(0, density.cdf(-1), 0);
        assertEquals(1, density.cdf(21), 0);
        assertThrows(IllegalArgumentException.class, () -> density.inverseCdf(0));
    }

    /** Learns a density of the values, each of weight 1, in the number of bins. */
    private static HistogramDensity learn(int binCount, double... values) {
        List<WeightedValue> weighted = new ArrayList<WeightedValue>();
        for (double v : values) {
            WeightedValue value = new WeightedValue();
            value.setValue(v);
            weighted.add(value);
        }
        HistogramDensityOptions options = new HistogramDensityOptions();
        options.setSuggestedBinCount(binCount);
        return HistogramDensity.learn(weighted, options);
    }

    /** Bins learned at the weighted median, each value counted in one bin. */
    @Test
    public void learn() {
        HistogramDensity density = learn(2, 1, 2, 3, 4);
        assertEquals(0.75, density.cdf(3), 1e-12);
        assertEquals(3, density.inverseCdf(0.75), 1e-12);
        assertEquals(0.25, density.cdf(1.5), 1e-12);
    }

    /** A value at a cut is counted in the lower bin only: four of 0..9 are at most 3. */
    @Test
    public void valueAtACutLiesInTheLowerBin() {
        assertEquals(0.4, learn(5, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9).cdf(3), 1e-12);
    }

    /** An empty middle bin: the quantile at its cumulative value is the top of the bin before it. */
    @Test
    public void inverseCdfAtAnEmptyBin() {
        HistogramDensity density = new HistogramDensity(Arrays.asList(closed(0, 10), closed(10, 20), closed(20, 30)), Arrays.asList(1.0, 0.0, 1.0));
        assertEquals(10, density.inverseCdf(0.5), 1e-12);
    }

    /** One distinct value gives one bin with no width, wholly at or below the value. */
    @Test
    public void singleValuedBin() {
        assertEquals(1, learn(5, 3, 3, 3).cdf(3), 0);
    }
}
