/*
 * Checks that IntervalStatistics gives the mean and variance of a table of equally weighted closed
 * intervals and of one uniform interval given by its two bounds. It also checks that an interval
 * with an infinite end makes calculate throw UnsupportedOperationException.
 */
package com.selreto.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Table;
import com.selreto.Variable;
import org.junit.Test;

public class IntervalStatisticsTest {

    /**
     * Turns n bounds into n-1 closed intervals between neighbouring bounds, each with probability
     * 1/(n-1). With no bounds the array size is -1 and the allocation throws.
     */
    private static Table intervalTable(double... bounds) {
        State[] states = new State[bounds.length - 1];
        for (int i = 0; i < states.length; i++) {
            states[i] = new State("S" + i);
            states[i].setValue(new Interval<Double>(bounds[i], bounds[i + 1], IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        }
        Variable variable = new Node("V", states).getVariables().get(0);
        variable.setStateValueType(StateValueType.DOUBLE_INTERVAL);
        Table table = new Table(variable);
        for (int i = 0; i < states.length; i++) {
            table.set(i, 1.0 / states.length);
        }
        return table;
    }

    /** A mixture of uniform intervals, and a single uniform interval. */
    @Test
    public void meanAndVariance() {
        IntervalStatistics mixture = IntervalStatistics.calculate(intervalTable(0, 2, 4));
        // Uniform [0,2] and [2,4], each weighted 0.5, give mean 2. Their second moments are 4/3
        // and 28/3, averaging 16/3, so the variance is 16/3 - 2² = 4/3.
        assertEquals(2, mixture.getMean(), 1e-12);
        assertEquals(4.0 / 3, mixture.getVariance(), 1e-12);

        IntervalStatistics uniform = IntervalStatistics.calculate(2, 8);
        // For uniform [2,8] the mean is (2+8)/2 = 5 and the variance is 6²/12 = 3.
        assertEquals(5, uniform.getMean(), 1e-12);
        assertEquals(3, uniform.getVariance(), 1e-12);
    }

    /** An interval with an infinite end has no moments. */
    @Test
    public void infiniteEndIsUnsupported() {
        // The bounds 0, 2 and infinity make states [0,2] and [2,∞], so the second state has no
        // finite moments.
        assertThrows(UnsupportedOperationException.class,
                () -> IntervalStatistics.calculate(intervalTable(0, 2, Double.POSITIVE_INFINITY)));
    }
}
