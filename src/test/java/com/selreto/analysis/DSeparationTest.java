/*
 * Checks DSeparation.calculate on the collider A -> C <- B with C -> D, reading the category of B,
 * C and D seen from A under no evidence, an observed descendant, hard and soft findings on C and a
 * DO intervention. It then follows a one-node temporal chain through time, and ends with the check
 * that time lists must have as many entries as their node lists.
 */
package com.selreto.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InterventionType;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class DSeparationTest {

    private Network network;
    private Node a;
    private Node b;
    private Node c;
    private Node d;

    /** A -> C <- B, C -> D. */
    @Before
    public void setUp() {
        network = new Network("Collider");
        a = addNode(network, "A");
        b = addNode(network, "B");
        c = addNode(network, "C");
        d = addNode(network, "D");
        network.getLinks().add(new Link(a, c));
        network.getLinks().add(new Link(b, c));
        network.getLinks().add(new Link(c, d));
    }

    private static Node addNode(Network network, String name) {
        Node node = new Node(name, new String[] {"s1", "s2"});
        network.getNodes().add(node);
        return node;
    }

    private static Variable variable(Node node) {
        return node.getVariables().get(0);
    }

    /** The categories of B, C and D seen from A. */
    private List<DSeparationCategory> categories(Evidence evidence) {
        // Results come back in the order of the test nodes, so index 0 is B, 1 is C and 2 is D.
        DSeparationOutput output = DSeparation.calculate(network, Collections.singletonList(a),
                Arrays.asList(b, c, d), evidence, new DSeparationOptions());
        return Arrays.asList(output.getTestResults().get(0).getCategory(),
                output.getTestResults().get(1).getCategory(),
                output.getTestResults().get(2).getCategory());
    }

    /** A collider blocks until it or a descendant is observed; DO cuts it from its parents. */
    @Test
    public void colliderAndEvidence() {
        Evidence evidence = new DefaultEvidence(network);
        // With nothing observed, the unobserved collider C blocks A from B, while C, a child of A,
        // stays connected.
        List<DSeparationCategory> none = categories(evidence);
        assertEquals(DSeparationCategory.D_SEPARATED, none.get(0));
        assertEquals(DSeparationCategory.D_CONNECTED, none.get(1));

        // Observing D, a descendant of the collider, opens the path A -> C <- B.
        evidence.setState(variable(d), 0);
        assertEquals(DSeparationCategory.D_CONNECTED, categories(evidence).get(0));

        evidence.clear();
        // A hard finding on C opens the collider for B, marks C itself fully instantiated and
        // blocks the chain A -> C -> D.
        evidence.setState(variable(c), 0);
        assertEquals(Arrays.asList(DSeparationCategory.D_CONNECTED, DSeparationCategory.FULLY_INSTANTIATED,
                DSeparationCategory.D_SEPARATED), categories(evidence));

        // Soft evidence on C, a distribution over its states, still opens the collider between A
        // and B.
        evidence.setStates(variable(c), new double[] {0.3, 0.7});
        assertEquals(DSeparationCategory.D_CONNECTED, categories(evidence).get(0));

        // A DO intervention on C cuts its incoming links, so A no longer reaches B through it.
        evidence.set(variable(c), 0.0, null, InterventionType.DO);
        assertEquals(DSeparationCategory.D_SEPARATED, categories(evidence).get(0));
    }

    /** Timed: X@2 reaches X@0 through X@1 unless X@1 is observed. */
    @Test
    public void timedNodes() {
        Network series = new Network("Series");
        Node x = new Node("X", new String[] {"s1", "s2"});
        x.setTemporalType(TemporalType.TEMPORAL);
        series.getNodes().add(x);
        // A self link with lag 1 links each time slice of X to the next.
        series.getLinks().add(new Link(x, x, 1));
        Evidence evidence = new DefaultEvidence(series);
        List<Node> nodes = Collections.singletonList(x);

        // Source X at time 2 against test node X at time 0; each list of times pairs with the node
        // list before it.
        DSeparationOutput output = DSeparation.calculate(series, nodes, Collections.singletonList(2),
                nodes, Collections.singletonList(0), evidence, new DSeparationOptions());
        assertEquals(DSeparationCategory.D_CONNECTED, output.getTestResults().get(0).getCategory());
        // The result carries the time of the test node it belongs to.
        assertEquals(Integer.valueOf(0), output.getTestResults().get(0).getTime());

        // The third argument is the time, so X is observed at time 1, the middle of the chain.
        evidence.setState(variable(x), 0, 1);
        output = DSeparation.calculate(series, nodes, Collections.singletonList(2),
                nodes, Collections.singletonList(0), evidence, new DSeparationOptions());
        assertEquals(DSeparationCategory.D_SEPARATED, output.getTestResults().get(0).getCategory());
    }

    @Test
    public void timesMustMatchNodes() {
        Evidence evidence = new DefaultEvidence(network);
        // Two source times for one source node are refused.
        assertThrows(IllegalArgumentException.class, () -> DSeparation.calculate(network,
                Collections.singletonList(a), Arrays.asList(1, 2), Collections.singletonList(b),
                Collections.singletonList(null), evidence, new DSeparationOptions()));
        // An empty time list for one test node is refused.
        assertThrows(IllegalArgumentException.class, () -> DSeparation.calculate(network,
                Collections.singletonList(a), Collections.singletonList(null), Collections.singletonList(b),
                Collections.emptyList(), evidence, new DSeparationOptions()));
    }
}
