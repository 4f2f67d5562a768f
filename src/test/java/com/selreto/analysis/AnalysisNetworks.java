package com.selreto.analysis;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;

/**
 * The analysis tests' network and the table setter the analysis tests share.
 */
final class AnalysisNetworks {

    private AnalysisNetworks() {
    }

    /**
     * N, a fork: A -> B, A -> C with states a1, a2 and so on; P(a1) = 0.3; P(b1 | a1) = 0.8,
     * P(b1 | a2) = 0.4; P(c1 | a1) = 0.9, P(c1 | a2) = 0.5.
     */
    static Network fork() {
        Network network = new Network("N");
        Node a = new Node("A", new String[] {"a1", "a2"});
        Node b = new Node("B", new String[] {"b1", "b2"});
        Node c = new Node("C", new String[] {"c1", "c2"});
        network.getNodes().add(a);
        network.getNodes().add(b);
        network.getNodes().add(c);
        network.getLinks().add(new Link(a, b));
        network.getLinks().add(new Link(a, c));
        setTable(a, 0.3, 0.7);
        setTable(b, 0.8, 0.2, 0.4, 0.6);
        setTable(c, 0.9, 0.1, 0.5, 0.5);
        return network;
    }

    /**
     * Gives a node a new table with the values in the table's order.
     */
    static void setTable(Node node, double... values) {
        Table table = (Table) node.newDistribution();
        table.copyFrom(values);
        node.setDistribution(table);
    }
}
