/*
 * Checks table expressions on a two-node network that is built afresh for each test, since JUnit
 * makes a new instance per test method. An expression can build a distribution without installing
 * it. It can also be set under a key and kind on a node's expressions, which generates and
 * installs the table. The tests follow that table through copy and XML and through its replacement
 * by a hand-set table, then cover the cases that refuse an expression.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Tables generated from table expressions on Rain (No, Yes) -> WetGrass (Dry, Wet), aliases r and
 * w.
 */
public class TableExpressionTest {

    /**
     * Over Rain (tail) then WetGrass the cells are (No, Dry), (No, Wet), (Yes, Dry), (Yes, Wet).
     * No gives 0.9 for Dry and 0.1 for Wet, and Yes gives 0.2 and 0.8, hence 0.9, 0.1, 0.2, 0.8.
     */
    private static final String WET = "if (r.Name == \"Yes\") { return w.Index == 1 ? 0.8 : 0.2; } return w.Index == 1 ? 0.1 : 0.9;";

    private static final NodeDistributionKey KEY = NodeDistributionKey.getDefault();

    private static final NodeDistributionKind KIND = NodeDistributionKind.PROBABILITY;

    private final Network network = new Network("Garden");

    private final Node rain = new Node("Rain", new String[] {"No", "Yes"});

    private final Node wet = new Node("WetGrass", new String[] {"Dry", "Wet"});

    public TableExpressionTest() {
        network.getNodes().add(rain);
        network.getNodes().add(wet);
        network.getLinks().add(new Link(rain, wet));
        Table prior = (Table) rain.newDistribution();
        prior.copyFrom(new double[] {0.8, 0.2});
        rain.setDistribution(prior);
        rain.getVariables().get(0).setExpressionAlias("r");
        wet.getVariables().get(0).setExpressionAlias("w");
    }

    /**
     * The size check makes an extra or missing cell fail, and the values must match exactly.
     */
    private static void assertValues(Distribution distribution, double... expected) {
        assertEquals(expected.length, distribution.getTable().size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], distribution.getTable().get(i), 0);
        }
    }

    @Test
    public void expressionGeneratesTheTable() {
        Distribution made = wet.newDistribution(KEY, KIND, new TableExpression(WET));
        assertValues(made, 0.9, 0.1, 0.2, 0.8);
        // Building from an expression leaves the node without an installed distribution.
        assertNull(wet.getDistribution());

        wet.getDistributions().getExpressions().set(KEY, KIND, new TableExpression(WET));
        // Setting the expression on the node generates and installs the table.
        assertValues(wet.getDistribution(), 0.9, 0.1, 0.2, 0.8);
        // an equal expression is not set again
        Distribution generated = wet.getDistribution();
        wet.getDistributions().getExpressions().set(KEY, KIND, new TableExpression(WET));
        assertSame(generated, wet.getDistribution());
    }

    @Test
    public void copyAndFileKeepTheTable() throws Exception {
        wet.getDistributions().getExpressions().set(KEY, KIND, new TableExpression(WET));
        Network copy = network.copy();
        Network loaded = new Network();
        loaded.loadFromString(network.saveToString());
        for (Network other : new Network[] {copy, loaded}) {
            Node otherWet = other.getNodes().get("WetGrass");
            // Both the copy and the loaded network keep the expression text and the table
            // generated from it.
            assertEquals(WET, otherWet.getDistributions().getExpressions().get(KEY, KIND).getText());
            assertValues(otherWet.getDistribution(), 0.9, 0.1, 0.2, 0.8);
        }
    }

    @Test
    public void tableSetByHandReplacesTheExpression() throws Exception {
        wet.getDistributions().getExpressions().set(KEY, KIND, new TableExpression(WET));
        Table byHand = (Table) wet.newDistribution();
        byHand.copyFrom(new double[] {0.5, 0.5, 0.3, 0.7});
        // Setting a table by hand removes the stored expression, so the original, a copy and a
        // reloaded network all show the hand-set values and no expression.
        wet.setDistribution(byHand);
        Network loaded = new Network();
        loaded.loadFromString(network.saveToString());
        for (Network other : new Network[] {network, network.copy(), loaded}) {
            Node otherWet = other.getNodes().get("WetGrass");
            assertNull(otherWet.getDistributions().getExpressions().get(KEY, KIND));
            assertValues(otherWet.getDistribution(), 0.5, 0.5, 0.3, 0.7);
        }
    }

    @Test
    public void refusals() {
        NodeDistributionExpressions expressions = wet.getDistributions().getExpressions();
        TableExpression broken = new TableExpression("return w.Index +;");
        // Invalid syntax is refused on set, and nothing is stored.
        assertThrows(ExpressionException.class, () -> expressions.set(KEY, KIND, broken));
        assertNull(expressions.get(KEY, KIND));
        // GENERATE_IF_VALID stores the invalid expression but generates no table.
        expressions.set(KEY, KIND, ExpressionDistribution.GENERATE_IF_VALID, broken);
        assertSame(broken, expressions.get(KEY, KIND));
        assertNull(wet.getDistribution());

        assertEquals("Table expression returned [Dry], which is not a number.",
                assertThrows(ExpressionException.class, () -> wet.newDistribution(KEY, KIND, new TableExpression("return w.Name;"))).getMessage());

        // a continuous node's CLGaussian
        Node level = new Node("Level", VariableValueType.CONTINUOUS);
        network.getNodes().add(level);
        assertThrows(UnsupportedOperationException.class, () -> level.newDistribution(KEY, KIND, new TableExpression("return 1;")));

        // a temporal node's alias at two times
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(t);
        network.getLinks().add(new Link(t, t, 1));
        t.getVariables().get(0).setExpressionAlias("t");
        // Key order 1 with no related node selects the distribution that includes the order-1 self
        // link.
        assertThrows(ExpressionException.class, () -> t.newDistribution(new NodeDistributionKey(1, null), KIND, new TableExpression("return 0.5;")));
    }
}
