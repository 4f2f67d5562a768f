/*
 * Checks Table arithmetic on a parent A with two states and a child B with three. Tables over A
 * (tail) then B index their cells as 3a + b. The tests cover lookup by states given in any order,
 * per-tail normalization, multiplying, marginalizing by sum or max, and instantiating evidence.
 * They also cover dividing and multiplying in place, and TableAccessor's mapping between another
 * context order and the table's sorted one.
 */
package com.selreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TableTest {

    private final Node nodeA = new Node("A", 2);

    private final Node nodeB = new Node("B", 3);

    private final Variable a = nodeA.getVariables().get(0);

    private final Variable b = nodeB.getVariables().get(0);

    /**
     * The link makes nodeB's new distributions include A as a tail.
     */
    public TableTest() {
        Network network = new Network();
        network.getNodes().add(nodeA);
        network.getNodes().add(nodeB);
        network.getLinks().add(new Link(nodeA, nodeB));
    }

    private static State state(Variable variable, int index) {
        return variable.getStates().get(index);
    }

    private static double[] values(Table table) {
        double[] result = new double[table.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = table.get(n);
        }
        return result;
    }

    private static List<String> contexts(Distribution distribution) {
        List<String> result = new ArrayList<>();
        for (VariableContext c : distribution.getSortedVariables()) {
            result.add(c.toString());
        }
        return result;
    }

    /**
     * P(A) = (0.4, 0.6) and P(B|A) from counts (1, 2, 1) and (3, 0, 1).
     */
    private Table[] model() {
        Table pa = (Table) nodeA.newDistribution();
        pa.copyFrom(new double[] {0.4, 0.6});
        Table pba = (Table) nodeB.newDistribution();
        // Per A state the rows are counts: (1, 2, 1) normalizes to (0.25, 0.5, 0.25) and (3, 0, 1)
        // to (0.75, 0, 0.25).
        pba.copyFrom(new double[] {1, 2, 1, 3, 0, 1});
        pba.normalize();
        return new Table[] {pa, pba};
    }

    @Test
    public void computesMarginalAndEvidenceFromConditional() {
        Table pa = (Table) nodeA.newDistribution();
        pa.set(0, 0.4);
        pa.set(1, 0.6);
        Table pba = (Table) nodeB.newDistribution();
        pba.copyFrom(new double[] {1, 2, 1, 3, 0, 1});
        // states in any order; the index is 3 a + b over the sorted contexts A, B
        assertEquals(3, pba.get(state(b, 0), state(a, 1)), 0);
        assertEquals(5, pba.getSortedIndex(state(a, 1), state(b, 2)));
        // Every row has a nonzero sum, so normalize reports true.
        assertTrue(pba.normalize());
        // With A in its first state the row is (1, 2, 1) / 4, so B's second state gives 0.5.
        assertEquals(0.5, pba.get(new StateContext(state(a, 0), null), new StateContext(state(b, 1), null)), 0);

        // P(B) = 0.4 (1/4, 2/4, 1/4) + 0.6 (3/4, 0, 1/4)
        Table joint = (Table) pa.multiply(pba);
        Table pb = new Table(b);
        pb.marginalize(joint);
        // 0.4 × 0.25 + 0.6 × 0.75 = 0.55, 0.4 × 0.5 + 0.6 × 0 = 0.2, and 0.4 × 0.25 + 0.6 × 0.25 =
        // 0.25.
        assertArrayEquals(new double[] {0.55, 0.2, 0.25}, values(pb), 1e-12);

        // A = a2 leaves P(a2, B) = 0.6 (3/4, 0, 1/4)
        Table evidence = joint.instantiate(new Integer[] {1, null});
        assertEquals(Arrays.asList("B"), contexts(evidence));
        assertArrayEquals(new double[] {0.45, 0, 0.15}, values(evidence), 1e-12);
    }

    @Test
    public void marginalizeSumsOrMaximizes() {
        Table[] m = model();
        Table joint = (Table) m[0].multiply(m[1]);
        // joint over A, B: (0.1, 0.2, 0.1, 0.45, 0, 0.15)
        Table pb = new Table(b);
        pb.marginalize(joint, PropagationMethod.MAX);
        // The largest value over A for each B state: max(0.1, 0.45), max(0.2, 0) and max(0.1,
        // 0.15).
        assertArrayEquals(new double[] {0.45, 0.2, 0.15}, values(pb), 1e-12);
        // without overwrite the sums are added to what is there
        pb.marginalize(joint, false, PropagationMethod.SUM);
        // 0.45 + 0.55, 0.2 + 0.2 and 0.15 + 0.25.
        assertArrayEquals(new double[] {1.0, 0.4, 0.4}, values(pb), 1e-12);
        // a table is only marginalized onto a subset of its contexts
        assertThrows(IllegalArgumentException.class, () -> pb.marginalize(m[0]));
    }

    @Test
    public void normalizesEachTailConfiguration() {
        Table pba = (Table) nodeB.newDistribution();
        pba.copyFrom(new double[] {1, 1, 2, 0, 0, 0});
        // The all-zero second row cannot be normalized, so normalize reports false and leaves that
        // row at zero. With true, the zero row becomes uniform, yet the result is still false.
        assertFalse(pba.normalize());
        assertArrayEquals(new double[] {0.25, 0.25, 0.5, 0, 0, 0}, values(pba), 1e-12);
        assertFalse(pba.normalize(true));
        assertArrayEquals(new double[] {0.25, 0.25, 0.5, 1 / 3.0, 1 / 3.0, 1 / 3.0}, values(pba), 1e-12);
    }

    @Test
    public void divideInPlaceGivesConditional() {
        Table[] m = model();
        Table joint = (Table) m[0].multiply(m[1]);
        Table pa = m[0].copy();
        pa.set(1, 0);
        // a zero divisor gives 0, and the divisor's head A becomes a tail
        joint.divideInPlace(pa);
        assertEquals(Arrays.asList("A (tail)", "B"), contexts(joint));
        // Row a1 is (0.1, 0.2, 0.1) / 0.4, and row a2 is divided by 0.
        assertArrayEquals(new double[] {0.25, 0.5, 0.25, 0, 0, 0}, values(joint), 1e-12);
        // with overwrite the product is the other table spread over the contexts
        joint.multiplyInPlace(m[0], true);
        assertArrayEquals(new double[] {0.4, 0.4, 0.4, 0.6, 0.6, 0.6}, values(joint), 1e-12);
    }

    @Test
    public void accessorReadsTableInAnotherOrder() {
        Table pba = (Table) nodeB.newDistribution();
        // The accessor's order is B then A, the reverse of the table's A, B.
        TableAccessor accessor = new TableAccessor(pba, Arrays.asList(new VariableContext(b), new VariableContext(a, HeadTail.TAIL)));
        // over B, A the row of (b1, a2) is 2 * 0 + 1; over A, B its index is 3 * 1 + 0
        int[] states = new int[2];
        accessor.getStates(1, states);
        assertArrayEquals(new int[] {0, 1}, states);
        assertEquals(1, accessor.getRow(states));
        assertEquals(3, accessor.getTableIndex(1));
        // Row 1 is B's first state with A's second, so the 7 lands at table index 3.
        accessor.set(1, 7);
        assertEquals(7, pba.get(state(a, 1), state(b, 0)), 0);
    }
}
