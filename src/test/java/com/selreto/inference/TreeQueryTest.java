/*
 * Checks the weight that TreeQuery reports as tree width for a query, on small discrete networks
 * with uniform tables unless a test sets its own. Each test builds a network with node, setTable
 * and chain, then calls query for one node's marginal. query wraps TreeQuery.query and returns the
 * reported value, which is null when the options turn tree width off. The tests cover that option,
 * the inputs refused with UnsupportedOperationException, and how implied evidence shrinks the
 * largest clique.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Table;
import org.junit.Test;

public class TreeQueryTest {

    /**
     * Names the states S0 up to S(states - 1) and adds the node to the network, so links and
     * tables can refer to it.
     */
    private static Node node(Network network, String name, int states) {
        String[] names = new String[states];
        for (int i = 0; i < states; i++) {
            names[i] = "S" + i;
        }
        Node node = new Node(name, names);
        network.getNodes().add(node);
        return node;
    }

    private static void setTable(Node node) {
        // Every cell gets 1 divided by the state count of the node's own variable, so each parent
        // row sums to 1. For a binary child of a binary parent that is four cells of 0.5.
        Table table = (Table) node.newDistribution();
        int states = node.getVariables().get(0).getStates().size();
        for (int i = 0; i < table.size(); i++) {
            table.set(i, 1.0 / states);
        }
        node.setDistribution(table);
    }

    private static Network chain() {
        Network network = new Network("Chain");
        Node a = node(network, "A", 2);
        Node b = node(network, "B", 2);
        Node c = node(network, "C", 2);
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(b, c));
        setTable(a);
        setTable(b);
        setTable(c);
        return network;
    }

    /**
     * The collection holds one Table over the named node's first variable. The returned Double is
     * null when tree width reporting is off.
     */
    private static Double query(Network network, Evidence evidence, TreeQueryOptions options, String name) {
        QueryDistributionCollection queries = new DefaultQueryDistributionCollection(network);
        queries.add(new Table(network.getNodes().get(name).getVariables().get(0)));
        return TreeQuery.query(network, queries, evidence, options).getTreeWidth();
    }

    /**
     * The largest clique of A -> B -> C holds two binary variables: 2 * 2 - 1 parameters.
     */
    @Test
    public void largestCliqueWeight() {
        Network network = chain();
        TreeQueryOptions options = new TreeQueryOptions();
        // With the default options the tree width is reported.
        assertEquals(3.0, query(network, new DefaultEvidence(network), options, "C"), 0);
        options.setTreeWidth(false);
        assertNull(query(network, new DefaultEvidence(network), options, "C"));
    }

    @Test
    public void unsupportedModeAndNoisyNodes() {
        Network network = chain();
        TreeQueryOptions options = new TreeQueryOptions();
        // Only the mode changes here. The second call below uses fresh options, so in that call
        // the noisy type alone causes the failure.
        options.setInconsistentEvidenceMode(InconsistentEvidenceMode.ALL_EVIDENCE);
        try {
            query(network, new DefaultEvidence(network), options, "C");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        network.getNodes().get("B").getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        try {
            query(network, new DefaultEvidence(network), new TreeQueryOptions(), "C");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /**
     * B copies A, so evidence on B fixes A: with implied evidence the query needs C's table alone.
     */
    @Test
    public void impliedEvidence() {
        Network network = new Network("Copy");
        Node a = node(network, "A", 4);
        Node b = node(network, "B", 4);
        Node c = node(network, "C", 2);
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, c));
        setTable(a);
        setTable(c);
        // The cell for parent state i and child state i is set to 1 for each of A's four states.
        Table copy = (Table) b.newDistribution();
        for (int i = 0; i < 4; i++) {
            copy.set(i * 4 + i, 1);
        }
        b.setDistribution(copy);
        Evidence evidence = new DefaultEvidence(network);
        evidence.setState(b.getVariables().get(0), 2);

        TreeQueryOptions options = new TreeQueryOptions();
        // With A fixed, C's two-state table leaves 2 - 1 = 1 parameter. Without implied evidence,
        // the clique of A and C weighs 4 * 2 - 1 = 7.
        assertEquals(1.0, query(network, evidence, options, "C"), 0);
        options.setIsImpliedEvidenceEnabled(false);
        assertEquals(7.0, query(network, evidence, options, "C"), 0);
    }
}
