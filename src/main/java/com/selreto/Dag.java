package com.selreto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tests whether the links of a network form a directed acyclic graph. Temporal links, which point
 * to a later time, cannot close a cycle and are left out.
 */
public final class Dag {

    private Dag() {
    }

    /**
     * Returns whether the network is a directed acyclic graph.
     */
    public static boolean isDag(Network network) {
        return isDag(network, null, null);
    }

    /**
     * Returns whether the network would be a directed acyclic graph with some links left out and
     * others added.
     *
     * @param ignored links of the network to leave out, or null.
     * @param added links to add, or null.
     */
    public static boolean isDag(Network network, Collection<Link> ignored, Collection<Link> added) {
        List<Link> links = new ArrayList<>(network.getLinks());
        if (ignored != null) {
            links.removeAll(ignored);
        }
        if (added != null) {
            links.addAll(added);
        }
        return TopologicalSort.order(network.getNodes().size(), links) != null;
    }
}
