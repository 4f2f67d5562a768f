/*
 * Checks which nodes PropagationState reports as needed for a single query, on a three-node chain
 * A → B → C and on a one-node temporal series. Each test runs one propagation through requisite
 * and compares the reported names, with @time added for timed nodes, and their flags against an
 * exact map.
 */
package com.selreto.inference;

import static org.junit.Assert.assertEquals;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TemporalType;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.Test;

public class PropagationStateTest {

    private Network network;
    private Node a;
    private Node b;
    private Node c;
    /**
     * Created for the network, so earlierTimeSlices builds a new one after replacing the network.
     */
    private Evidence evidence;

    /**
     * The chain A -> B -> C.
     */
    @Before
    public void setUp() {
        network = new Network("Chain");
        a = new Node("A", new String[] {"F", "T"});
        b = new Node("B", new String[] {"F", "T"});
        c = new Node("C", new String[] {"F", "T"});
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getNodes().add(c);
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(b, c));
        for (Node node : network.getNodes()) {
            // Each node gets a fresh default distribution; only the structure and the evidence
            // affect what is reported.
            node.setDistribution(node.newDistribution());
        }
        evidence = new DefaultEvidence(network);
    }

    /**
     * Runs the propagation from one query node and returns each reported node, at its time, with
     * its flag.
     */
    private Map<String, Boolean> requisite(Node node, Integer time, Integer maxTime, PropagationMethod propagation) {
        Map<String, Boolean> reported = new TreeMap<>();
        // Sized by the node count; a single query node at the given time, with the callback
        // filling the map.
        new PropagationState(network.getNodes().size()).propagate(new Node[] {node}, new Integer[] {time}, 1, maxTime,
                evidence, false, (n, t, flag) -> {
                    Boolean previous = reported.put(t == null ? n.getName() : n.getName() + "@" + t, flag);
                    // A node reported twice at the same time fails here, so every expected map
                    // also shows that each report is unique.
                    assertEquals(null, previous);
                }, false, null, propagation);
        return reported;
    }

    @Test
    public void barrenNodesLeftOutUnderSumOnly() {
        assertEquals(Map.of("A", true), requisite(a, null, null, PropagationMethod.SUM));
        assertEquals(Map.of("A", true, "B", true, "C", true), requisite(a, null, null, PropagationMethod.MAX));
    }

    @Test
    public void evidenceNodesAndTheirAncestors() {
        // A finding on C, below the query node A, makes C and its ancestors requisite.
        evidence.setState(c.getVariables().get(0), 1);
        assertEquals(Map.of("A", true, "B", true, "C", true), requisite(a, null, null, PropagationMethod.SUM));
    }

    @Test
    public void interventionCutsParents() {
        evidence.set(b.getVariables().get(0), 1.0, null, InterventionType.DO);
        // Querying C with B set by DO: B is reported with flag false, and A, B's parent, not at
        // all.
        assertEquals(Map.of("B", false, "C", true), requisite(c, null, null, PropagationMethod.SUM));
    }

    @Test
    public void earlierTimeSlices() {
        network = new Network("Series");
        Node x = new Node("X", new String[] {"F", "T"});
        x.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(x);
        network.getLinks().add(new Link(x, x, 1));
        x.setDistribution(x.newDistribution());
        x.getDistributions().set(1, (Table) x.newDistribution(1));
        evidence = new DefaultEvidence(network);
        // Query X at time 2 with maximum time 2 pulls in slices 0 and 1 through the lag-1 link.
        assertEquals(Map.of("X@0", true, "X@1", true, "X@2", true), requisite(x, 2, 2, PropagationMethod.SUM));
    }
}
