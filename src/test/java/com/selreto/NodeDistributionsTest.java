/*
 * Checks how a node's links shape its distributions. It covers which contexts a new distribution
 * spans and in what sorted order, and how setting one takes ownership and rejects mismatched
 * tables. It also covers how a temporal self link adds one key per order and how lookups by time
 * choose among them. Last, it covers how a noisy node gets one key per parent plus one for itself,
 * kept in step as links are added and removed.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NodeDistributionsTest {

    /**
     * Lists the sorted contexts by their text; the assertions expect tails to carry a " (tail)"
     * suffix and temporal contexts a time offset in brackets.
     */
    private static List<String> contexts(Distribution distribution) {
        List<String> result = new ArrayList<>();
        for (VariableContext c : distribution.getSortedVariables()) {
            result.add(c.toString());
        }
        return result;
    }

    @Test
    public void distributionsCoverParentsAndNode() {
        Network network = new Network();
        Node a = new Node("A", 2);
        Node b = new Node("B", 3);
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getLinks().add(new Link(a, b));
        Table table = (Table) b.newDistribution();
        // The parent tail comes first, then the node itself; 2 × 3 = 6 values.
        assertEquals(Arrays.asList("A (tail)", "B"), contexts(table));
        assertEquals(6, table.size());
        // An experience table spans only the parents and starts at 0, while a fading table starts
        // at 1.
        assertEquals(Arrays.asList("A"), contexts(b.newDistribution(NodeDistributionKind.EXPERIENCE)));
        assertEquals(0.0, b.newDistribution(NodeDistributionKind.EXPERIENCE).getTable().get(1), 0);
        assertEquals(1.0, b.newDistribution(NodeDistributionKind.FADING).getTable().get(1), 0);

        b.setDistribution(table);
        assertSame(table, b.getDistribution());
        assertSame(b, table.getOwner());
        // Once set, the table belongs to B and can no longer be changed through it.
        assertTrue(table.isReadOnly());
        // a table over other contexts, or a node's own table, is refused
        assertThrows(IllegalArgumentException.class, () -> b.setDistribution(new Table(b.getVariables().get(0))));
        assertThrows(IllegalArgumentException.class, () -> a.setDistribution(table));
        // a new link clears the child's distribution
        Node c = new Node("C", 2);
        network.getNodes().add(c);
        network.getLinks().add(new Link(c, b));
        // Clearing the distribution also releases the table's owner.
        assertNull(b.getDistribution());
        assertNull(table.getOwner());

        Node x = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(x);
        network.getLinks().add(new Link(a, x));
        CLGaussian gaussian = (CLGaussian) x.newDistribution();
        // The discrete parent A goes into the CLGaussian's table, while X is its continuous head.
        assertEquals(Arrays.asList("A (tail)"), contexts(gaussian.getTable()));
        assertEquals("X", gaussian.getSortedContinuousHead().get(0).toString());
        assertEquals(1.0, gaussian.getTable().get(1), 0);
        Node y = new Node("Y", VariableValueType.CONTINUOUS);
        network.getNodes().add(y);
        network.getLinks().add(new Link(x, y));
        // Y's only parent is continuous, and an experience distribution is refused for it.
        assertThrows(UnsupportedOperationException.class, () -> y.newDistribution(NodeDistributionKind.EXPERIENCE));
    }

    @Test
    public void temporalLinksAddKeysPerOrder() {
        Network network = new Network();
        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(t);
        // A self link of order 2 gives keys for orders 0, 1 and 2.
        network.getLinks().add(new Link(t, t, 2));
        List<Integer> orders = new ArrayList<>();
        for (NodeDistributionKey key : t.getDistributions().getKeys()) {
            orders.add(key.getOrder());
        }
        assertEquals(Arrays.asList(0, 1, 2), orders);
        // The order-1 distribution does not include T[-2]; only order 2 reaches back two steps.
        assertEquals(Arrays.asList("T[0]"), contexts(t.newDistribution(1)));
        assertEquals(Arrays.asList("T[-2] (tail)", "T[0]"), contexts(t.newDistribution(2)));
        Distribution second = t.newDistribution(2);
        t.getDistributions().set(2, second);
        // Only order 2 has a distribution set; times 5 and 3 resolve to it, while time 1 finds
        // nothing, since orders 0 and 1 are unset.
        assertSame(second, t.getDistributions().findForTime(5));
        assertEquals(2, t.getDistributions().findForTimeWithOrder(3).getTemporalOrder());
        assertNull(t.getDistributions().findForTime(1));
    }

    @Test
    public void noisyNodesHaveOneKeyPerParentAndALeak() {
        Network network = new Network();
        Node a = new Node("A", 2);
        Node b = new Node("B", 2);
        Node n = new Node("N", 2);
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getNodes().add(n);
        network.getLinks().add(new Link(a, n));
        // The noisy type is set after the link to A exists, yet A still gets a key, and B's later
        // link adds another.
        n.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        Link link = new Link(b, n);
        network.getLinks().add(link);
        List<String> keys = new ArrayList<>();
        for (NodeDistributionKey key : n.getDistributions().getKeys()) {
            keys.add(key.getRelatedNode().getName());
        }
        assertEquals(Arrays.asList("A", "B", "N"), keys);
        // A noisy node has no single distribution and refuses the default key.
        assertThrows(UnsupportedOperationException.class, n::getDistribution);
        assertThrows(IllegalArgumentException.class, () -> n.newDistribution(NodeDistributionKey.getDefault()));

        Table forA = (Table) n.newDistribution(new NodeDistributionKey(a));
        assertEquals(Arrays.asList("A (tail)", "N"), contexts(forA));
        // with the parent in its first state the node is in its first state
        assertEquals(Arrays.asList(1.0, 0.0, 0.0, 0.0), Arrays.asList(forA.get(0), forA.get(1), forA.get(2), forA.get(3)));
        link.setNoisyOrder(NoisyOrder.DESCENDING);
        // With DESCENDING on B's link, the 1.0 moves to index 2, which pairs B's second state with
        // N's first.
        assertEquals(1.0, n.newDistribution(new NodeDistributionKey(b)).getTable().get(2), 0);
        // The key for N itself spans N alone.
        assertEquals(Arrays.asList("N"), contexts(n.newDistribution(new NodeDistributionKey(n))));
        n.getDistributions().set(new NodeDistributionKey(a), forA);

        // Removing B's link drops its key, leaving A and N, and the table already set for A stays
        // in place.
        network.getLinks().remove(link);
        assertEquals(2, n.getDistributions().size());
        assertSame(forA, n.getDistributions().get(new NodeDistributionKey(a)));
    }
}
