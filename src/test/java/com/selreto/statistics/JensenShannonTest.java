/*
 * Tests JensenShannon.divergence on discrete tables over a two-state variable and on
 * single-configuration CLGaussians over one continuous variable. The tests cover both logarithm
 * bases, the refusal of a mismatched variable or a table that does not sum to 1, and the zero and
 * maximal limits for Gaussians.
 */
package com.selreto.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import org.junit.Test;

public class JensenShannonTest {

    private final Variable a = new Node("A", 2).getVariables().get(0);

    private final Variable x = new Node("X", VariableValueType.CONTINUOUS).getVariables().get(0);

    /**
     * Copies the values in state order and does not normalize them, which lets the refusal test
     * build a table summing to 1.1.
     */
    private static Table table(Variable variable, double... values) {
        Table table = new Table(variable);
        table.copyFrom(values);
        return table;
    }

    /**
     * Builds a distribution with weight 1 in its one slot and variance 1, so that only the mean
     * differs between calls.
     */
    private CLGaussian gaussian(double mean) {
        CLGaussian gaussian = new CLGaussian(x);
        gaussian.getTable().set(0, 1);
        gaussian.setMean(0, 0, mean);
        gaussian.setVariance(0, 0, 1);
        return gaussian;
    }

    /** The divergence of two discrete distributions in bits and in nats. */
    @Test
    public void discreteDivergence() {
        Table p = table(a, 0.5, 0.5);
        Table q = table(a, 1, 0);
        // The midpoint is M = (0.75, 0.25). KL(P‖M) = 0.5·log2(2/3) + 0.5·log2(2) ≈ 0.2075 and
        // KL(Q‖M) = log2(4/3) ≈ 0.4150. Their average is ≈ 0.3113 bits, and the zero entry of q
        // adds nothing.
        assertEquals(0.311278, JensenShannon.divergence(p, q, LogarithmBase.TWO), 1e-6);
        // The nat value equals the bit value times ln 2: 0.311278 · 0.693147 ≈ 0.215762.
        assertEquals(0.215762, JensenShannon.divergence(p, q, LogarithmBase.NATURAL), 1e-6);
    }

    /** Distributions over other variables, or one that does not sum to 1, are refused. */
    @Test
    public void refusesOtherVariablesAndUnnormalizedTables() {
        Variable b = new Node("B", 2).getVariables().get(0);
        // The values match, but b is a different variable from a.
        assertThrows(IllegalArgumentException.class,
                () -> JensenShannon.divergence(table(a, 0.5, 0.5), table(b, 0.5, 0.5), LogarithmBase.TWO));
        // Here 0.5 + 0.6 = 1.1.
        assertThrows(IllegalArgumentException.class,
                () -> JensenShannon.divergence(table(a, 0.5, 0.6), table(a, 0.5, 0.5), LogarithmBase.TWO));
    }

    /** Continuous distributions are sampled: equal Gaussians give 0, far apart ones ln 2. */
    @Test
    public void gaussianDivergence() {
        // Identical Gaussians must give 0 within 1e-12, even though the distributions are sampled.
        assertEquals(0, JensenShannon.divergence(gaussian(0), gaussian(0), LogarithmBase.NATURAL), 1e-12);
        // Means 100 standard deviations apart barely overlap, so the result nears the upper bound
        // ln 2. The 1e-3 tolerance allows for sampling error.
        assertEquals(Math.log(2), JensenShannon.divergence(gaussian(0), gaussian(100), LogarithmBase.NATURAL), 1e-3);
    }
}
