/*
 * Records every callback a NetworkMonitor receives while a network is built and edited, then
 * checks their full order. Recorder turns each callback into a string. Node collection events are
 * logged both before and after the change; other collection events are logged only after it, so
 * the expected list shows how the variable events nest inside the node events. Distribution and
 * property callbacks log the new and old values. Once the monitor is removed, no more events reach
 * it.
 */
package com.selreto;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NetworkMonitorTest {

    /**
     * Each callback appends one string to events, in the order the network calls it.
     */
    private static final class Recorder implements NetworkMonitor {
        final List<String> events = new ArrayList<>();

        @Override
        public void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean afterChange) {
            // Both phases are kept, which shows that a node's variable event arrives between its
            // before and after events.
            events.add("node " + action + " " + index + " " + afterChange);
        }

        @Override
        public void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean afterChange) {
            if (afterChange) {
                // On an add the new variable is logged and on a remove the removed one, since the
                // other argument is null.
                events.add("variable " + action + " " + (add != null ? add : remove));
            }
        }

        @Override
        public void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean afterChange) {
            if (afterChange) {
                events.add("link " + action);
            }
        }

        @Override
        public void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean afterChange) {
            if (afterChange) {
                events.add("state " + action + " " + variable + " " + add);
            }
        }

        @Override
        public void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
            // Only whether each distribution is non-null is logged, so a set shows true false and
            // a clear shows false true.
            events.add("distribution " + node + " " + kind + " " + (newDistribution != null) + " " + (oldDistribution != null));
        }

        @Override
        public void noisyNodeTypeChanged(Node node, NoisyType newValue, NoisyType oldValue) {
            events.add("noisy " + newValue + " " + oldValue);
        }

        @Override
        public void noisyOrderChanged(Link link, NoisyOrder newValue, NoisyOrder oldValue) {
            events.add("order " + newValue + " " + oldValue);
        }

        @Override
        public void causalObservabilityChanged(Node node, CausalObservability newValue, CausalObservability oldValue) {
            events.add("observability " + newValue + " " + oldValue);
        }
    }

    @Test
    public void monitorsHearEachChange() {
        Network network = new Network();
        Recorder recorder = new Recorder();
        network.addMonitor(recorder);
        Node a = new Node("A", 2);
        Node b = new Node("B", 2);
        network.getNodes().add(a);
        network.getNodes().add(b);
        Link link = new Link(a, b);
        network.getLinks().add(link);
        b.setDistribution(b.newDistribution());
        // Adding a state to A clears B's distribution; the expected list shows that clearing
        // before the state event, because B depends on A through the link.
        a.getVariables().get(0).getStates().add(new State("extra"));
        b.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        link.setNoisyOrder(NoisyOrder.DESCENDING);
        a.setCausalObservability(CausalObservability.UNOBSERVED);
        // Removing A first removes its link, then sends the node's before and after events around
        // its variable removal.
        network.getNodes().remove(a);
        assertEquals(Arrays.asList(
                "node ADD 0 false", "variable ADD A", "node ADD 0 true",
                "node ADD 1 false", "variable ADD B", "node ADD 1 true",
                "link ADD",
                "distribution B PROBABILITY true false",
                "distribution B PROBABILITY false true", "state ADD A extra",
                "noisy NOISY_OR_MAX NONE",
                "order DESCENDING ASCENDING",
                "observability UNOBSERVED OBSERVABLE",
                "link REMOVE", "node REMOVE 0 false", "variable REMOVE A", "node REMOVE 0 true"), recorder.events);

        network.removeMonitor(recorder);
        network.getNodes().add(new Node("C", 2));
        // The count stays at the 17 events recorded above, since node C was added after the
        // monitor was removed.
        assertEquals(17, recorder.events.size());
    }
}
