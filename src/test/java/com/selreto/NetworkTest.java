/*
 * Exercises the network model: building nodes with each constructor, the rules for node variables
 * and links, renaming, node groups and custom properties, graph-shape checks, validation messages
 * and the trial session check. Most tests start from twoNodes, a network with discrete nodes A
 * (states a1, a2) and B (three states) joined by a link A -> B. Variables get an index across the
 * whole network in node order, and the tests check that inserting or removing a variable inside a
 * node shifts the indexes of later variables. Rejected edits throw and leave the collections as
 * they were.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NetworkTest {

    /**
     * Each call returns a fresh network, so tests do not share state through it.
     */
    private static Network twoNodes() {
        Network network = new Network("net");
        network.getNodes().add(new Node("A", new String[] {"a1", "a2"}));
        network.getNodes().add(new Node("B", 3));
        network.getLinks().add(new Link(network.getNodes().get(0), network.getNodes().get(1)));
        return network;
    }

    @Test
    public void buildsNetworkFromEachNodeConstructor() {
        Network network = new Network();
        Node multi = new Node("M", new Variable("M1", 2), new Variable("M2", VariableValueType.DISCRETE));
        network.getNodes().add(new Node("N", 2));
        network.getNodes().add(new Node("S", new State("s1"), new State("s2")));
        // A continuous variable still reports one state.
        network.getNodes().add(new Node("C", VariableValueType.CONTINUOUS));
        network.getNodes().add(new Node("U", VariableValueType.CONTINUOUS, VariableKind.UTILITY));
        network.getNodes().add(new Node(new Variable("V", new String[] {"x"})));
        network.getNodes().add(multi);
        network.getNodes().add(new Node("L", Arrays.asList(new Variable("L1", 1))));
        // An unnamed node cannot be added to a network, so it is named first.
        Node empty = new Node();
        empty.setName("E");
        network.getNodes().add(empty);

        List<String> names = new ArrayList<>();
        for (Variable v : network.getVariables()) {
            names.add(v.getName() + ":" + v.getIndex());
        }
        // The empty node E adds no variable; indexes count variables, not nodes.
        assertEquals(Arrays.asList("N:0", "S:1", "C:2", "U:3", "V:4", "M1:5", "M2:6", "L1:7"), names);
        assertEquals("State1", network.getVariables().get("N").getStates().get(1).getName());
        assertEquals(1, network.getVariables().get("C").getStates().size());
        assertSame(multi, network.getVariables().get("M2", true).getNode());
        // This is the node index: N 0, S 1, C 2, U 3, V 4, M 5.
        assertEquals(5, multi.getIndex());

        // a variable added to a node in the middle takes its place in the network's order
        multi.getVariables().add(0, new Variable("M0", 2));
        // M0 takes index 5 as M's first variable, pushing M1 and M2 up, so L1 moves from 7 to 8.
        assertEquals(5, network.getVariables().get("M0").getIndex());
        assertEquals(8, network.getVariables().get("L1").getIndex());
        // Removing M1 brings L1 back from 8 to 7.
        multi.getVariables().remove(network.getVariables().get("M1"));
        assertNull(network.getVariables().get("M1"));
        assertEquals(7, network.getVariables().get("L1").getIndex());
    }

    @Test
    public void nodeVariableRulesAreEnforced() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        Node b = network.getNodes().get(1);
        // a utility or function variable stays alone in its node
        assertThrows(UnsupportedOperationException.class, () -> new Node("U", new Variable("U1", VariableValueType.CONTINUOUS, VariableKind.UTILITY), new Variable("U2", 2)));
        // A function variable is refused even when added to an ordinary discrete node.
        assertThrows(UnsupportedOperationException.class, () -> a.getVariables().add(new Variable("F", VariableValueType.FUNCTION)));
        // no mixed continuous and discrete variables
        assertThrows(UnsupportedOperationException.class, () -> a.getVariables().add(new Variable("Ac", VariableValueType.CONTINUOUS)));
        // names are unique in the node and the network
        assertThrows(IllegalArgumentException.class, () -> a.getVariables().add(new Variable("A", 2)));
        // "B" is already used by node B's variable, and names must be unique across the network.
        assertThrows(IllegalArgumentException.class, () -> a.getVariables().add(new Variable("B", 2)));
        // a variable belongs to one node
        assertThrows(IllegalArgumentException.class, () -> a.getVariables().add(b.getVariables().get(0)));
        // function variables only in contemporal nodes
        Node temporal = new Node("T", 2);
        temporal.setTemporalType(TemporalType.TEMPORAL);
        // The temporal type is set before the variable is added, so the check sees a temporal
        // node.
        assertThrows(UnsupportedOperationException.class, () -> temporal.getVariables().add(new Variable("TF", VariableValueType.FUNCTION)));
        // a continuous parent cannot have a discrete child
        Node c = new Node("C", VariableValueType.CONTINUOUS);
        network.getNodes().add(c);
        Node d = new Node("D", VariableValueType.CONTINUOUS);
        network.getNodes().add(d);
        network.getLinks().add(new Link(c, d));
        // D is emptied after the link exists, so adding a discrete variable is checked against its
        // continuous parent C.
        d.getVariables().clear();
        assertThrows(IllegalArgumentException.class, () -> d.getVariables().add(new Variable("Dd", 2)));
        // A link from continuous C to discrete A is refused in the same way.
        assertThrows(IllegalArgumentException.class, () -> network.getLinks().add(new Link(c, a)));
        // noisy nodes hold probability variables only
        a.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        // Once A is noisy, a variable of the DECISION kind is refused.
        assertThrows(UnsupportedOperationException.class, () -> a.getVariables().add(new Variable("Ad", VariableValueType.DISCRETE, VariableKind.DECISION)));
        // the rejected variables left nothing behind
        assertEquals(1, a.getVariables().size());
        // Three variables are left: A's, B's and C's; D has none after the clear.
        assertEquals(3, network.getVariables().size());
    }

    @Test
    public void linksFollowTheirRules() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        Node b = network.getNodes().get(1);
        Link link = network.getLinks().get(0);
        // Adding the link registers it in the child's incoming list and the parent's outgoing
        // list.
        assertSame(link, b.getLinksIn().get(0));
        assertSame(link, a.getLinksOut().get(0));
        // A second link between the same pair is refused.
        assertThrows(IllegalArgumentException.class, () -> network.getLinks().add(new Link(a, b)));
        // A self-link needs a lag, and a lag of 1 is refused between two nodes that are not
        // temporal.
        assertThrows(IllegalArgumentException.class, () -> new Link(a, a));
        assertThrows(IllegalArgumentException.class, () -> new Link(a, b, 1));
        // Both ends must already belong to the network.
        assertThrows(IllegalArgumentException.class, () -> network.getLinks().add(new Link(a, new Node("X", 2))));

        Node t = new Node("T", 2);
        t.setTemporalType(TemporalType.TEMPORAL);
        Node terminal = new Node("Z", 2);
        terminal.setTemporalType(TemporalType.TERMINAL);
        network.getNodes().add(t);
        network.getNodes().add(terminal);
        // Once T is in the network, this change of temporal type throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> t.setTemporalType(TemporalType.INITIAL));
        // A temporal node may link to itself with lag 1 and may feed a terminal node.
        network.getLinks().add(new Link(t, t, 1));
        network.getLinks().add(new Link(t, terminal));
        // Links from a temporal or terminal node into the contemporal node A are refused when the
        // link is built.
        assertThrows(IllegalArgumentException.class, () -> new Link(t, a));
        assertThrows(IllegalArgumentException.class, () -> new Link(terminal, a));

        assertTrue(network.getLinks().remove(link));
        assertEquals(0, b.getLinksIn().size());
        // A removed link gets index -1, and the remaining link (T, T, 1) is renumbered to 0.
        assertEquals(-1, link.getIndex());
        assertEquals(0, network.getLinks().get(0).getIndex());
        // Removing T also removes both of its links; Z then moves from node index 3 to 2.
        network.getNodes().remove(t);
        assertEquals(0, network.getLinks().size());
        assertEquals(0, terminal.getLinksIn().size());
        assertEquals(2, terminal.getIndex());
    }

    @Test
    public void renamesCheckNames() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        Node b = network.getNodes().get(1);
        // "B" is taken by a node and by a variable, and empty names are refused.
        assertThrows(IllegalArgumentException.class, () -> a.setName("B"));
        assertThrows(IllegalArgumentException.class, () -> a.getVariables().get(0).setName("B"));
        assertThrows(IllegalArgumentException.class, () -> a.getVariables().get(0).setName(""));
        a.setName("A2");
        assertSame(a, network.getNodes().get("A2"));
        // By default, renaming a node does not rename its variable.
        assertEquals("A", a.getVariables().get(0).getName());

        // The flag is static, so it is reset in finally to keep other tests from seeing it.
        Network.setSyncNodeVariableName(true);
        try {
            b.setName("B2");
        } finally {
            Network.setSyncNodeVariableName(false);
        }
        assertSame(b.getVariables().get(0), network.getVariables().get("B2"));
        assertSame(b.getVariables().get(0), b.getVariables().get("B2"));
        assertNull(network.getVariables().get("B"));
    }

    @Test
    public void groupsAndCustomPropertiesAreKept() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        network.getNodeGroups().add(new NodeGroup("G"));
        network.getNodeGroups().add(new NodeGroup("H"));
        // Nodes refer to groups by name.
        a.getGroups().add("G");
        NodeGroup g = network.getNodeGroups().get("G");
        assertThrows(IllegalArgumentException.class, () -> g.setName("H"));
        assertThrows(IllegalArgumentException.class, () -> g.setName(""));
        assertThrows(IllegalArgumentException.class, () -> network.getNodeGroups().add(new NodeGroup("H")));
        // Renaming a group also updates the name in each member node's group list.
        g.setName("G2");
        assertEquals("G2", a.getGroups().get(0));
        assertSame(g, network.getNodeGroups().get("G2"));

        a.getCustomProperties().add(new CustomProperty("key", "value"));
        assertThrows(IllegalArgumentException.class, () -> a.getCustomProperties().add(new CustomProperty("key", "other")));
        // The copy gets its own custom properties, so changing them leaves A unchanged, and it
        // keeps A's group names.
        Node copy = a.copy();
        copy.getCustomProperties().get("key").setValue("changed");
        assertEquals("value", a.getCustomProperties().get("key").getValue());
        assertEquals(Arrays.asList("G2"), copy.getGroups());
    }

    @Test
    public void isDagAndIsTreeFollowTheLinks() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        Node b = network.getNodes().get(1);
        assertTrue(network.isDag());
        // A single link between two nodes counts as a tree.
        assertTrue(network.isTree());
        Node c = new Node("C", 2);
        network.getNodes().add(c);
        // A disconnected node C stops the network from being a tree.
        assertFalse(network.isTree());
        network.getLinks().add(new Link(a, c));
        assertTrue(network.isTree());
        // C now has two parents, so the network is no longer a tree but is still acyclic.
        network.getLinks().add(new Link(b, c));
        assertFalse(network.isTree());
        assertTrue(network.isDag());
        // A -> C -> A closes a cycle; validation and topological sorting both reject it.
        network.getLinks().add(new Link(c, a));
        assertFalse(network.isDag());
        assertEquals("The network is not a Directed Acyclic Graph (DAG).",
                assertThrows(InvalidNetworkException.class, () -> network.validate(allowNulls())).getMessage());
        assertThrows(InvalidNetworkException.class, () -> TopologicalSort.sort(network));
    }

    private static ValidationOptions allowNulls() {
        ValidationOptions options = new ValidationOptions();
        options.setAllowNullDistributions(true);
        return options;
    }

    @Test
    public void validateReportsEachError() {
        Network network = twoNodes();
        Node a = network.getNodes().get(0);
        Node b = network.getNodes().get(1);
        // Default options reject null distributions, and the message names A.
        assertEquals("Node [A] has a null distribution.",
                assertThrows(InvalidNetworkException.class, () -> network.validate(new ValidationOptions())).getMessage());
        network.validate(allowNulls());
        a.setDistribution(a.newDistribution());
        b.setDistribution(b.newDistribution());
        network.validate(new ValidationOptions());

        // Clearing B's states also clears its distribution.
        b.getVariables().get(0).getStates().clear();
        assertNull(b.getDistribution());
        assertEquals("Node [B] has no states defined for one or more variables.",
                assertThrows(InvalidNetworkException.class, () -> network.validate(allowNulls())).getMessage());
        b.getVariables().get(0).getStates().add(new State("only"));

        // Interval-valued states with no values set fail validation.
        a.getVariables().get(0).setStateValueType(StateValueType.DOUBLE_INTERVAL);
        assertThrows(InvalidNetworkException.class, () -> network.validate(allowNulls()));
        for (State s : a.getVariables().get(0).getStates()) {
            // Each state i gets the closed interval [i, i + 1]: state 0 gets [0, 1] and state 1
            // gets [1, 2].
            s.setValue(new Interval<Double>((double) s.getIndex(), s.getIndex() + 1.0, IntervalEndPoint.CLOSED, IntervalEndPoint.CLOSED));
        }
        network.validate(allowNulls());
        // 1.5 lies only in state 1's interval [1, 2].
        assertSame(a.getVariables().get(0).getStates().get(1), a.getVariables().get(0).findStateByValue(1.5));

        Node f = new Node("F", VariableValueType.FUNCTION);
        network.getNodes().add(f);
        assertEquals("Variable [F] has a null function.",
                assertThrows(InvalidNetworkException.class, () -> network.validate(allowNulls())).getMessage());
        // F is removed so that the next check reports only the empty node.
        network.getNodes().remove(f);

        assertThrows(IllegalArgumentException.class, () -> network.getNodes().add(new Node()));
        Node empty = new Node();
        empty.setName("Empty");
        network.getNodes().add(empty);
        assertEquals("Node [Empty] has zero variables.",
                assertThrows(InvalidNetworkException.class, () -> network.validate(allowNulls())).getMessage());
    }

    @Test
    public void trialExpiresAfterTwoHours() throws Exception {
        // The check passes while the recorded start time is recent.
        Network.validateTrialSession();
        java.lang.reflect.Field field = Network.class.getDeclaredField("startTime");
        field.setAccessible(true);
        // The static Date is changed in place, so it is restored in finally for the other tests.
        java.util.Date start = (java.util.Date) field.get(null);
        long saved = start.getTime();
        try {
            // A start 121 minutes in the past makes the check throw.
            start.setTime(System.currentTimeMillis() - 121 * 60 * 1000L);
            assertThrows(IllegalStateException.class, Network::validateTrialSession);
            // Saving to a string makes the same check and throws as well.
            assertThrows(IllegalStateException.class, () -> twoNodes().saveToString());
        } finally {
            start.setTime(saved);
        }
    }
}
