package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.CausalObservability;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.inference.Inference;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The causal tests' networks (each discrete node has the states F, T in that order) and the
 * helpers that build their node lists, sets and queries.
 */
final class CausalNetworks {

    private CausalNetworks() {
    }

    /**
     * C: Z -> X, Z -> Y, X -> Y. P(Z=T) = 0.4; P(X=T | Z) = 0.2, 0.7;
     * P(Y=T | X, Z): FF 0.1, FT 0.5, TF 0.4, TT 0.8.
     */
    static Network confounded() {
        Network network = new Network("C");
        Node z = add(network, "Z");
        Node x = add(network, "X", z);
        Node y = add(network, "Y", x, z);
        setTrue(z, new Node[0], 0.4);
        setTrue(x, new Node[] {z}, 0.2, 0.7);
        setTrue(y, new Node[] {x, z}, 0.1, 0.5, 0.4, 0.8);
        return network;
    }

    /**
     * D: U -> X, U -> Y, X -> M, M -> Y, U unobserved. P(U=T) = 0.5; P(X=T | U) = 0.2, 0.8;
     * P(M=T | X) = 0.1, 0.9; P(Y=T | M, U) as C's P(Y=T | X, Z).
     */
    static Network frontDoor() {
        Network network = new Network("D");
        Node u = add(network, "U");
        Node x = add(network, "X", u);
        Node m = add(network, "M", x);
        Node y = add(network, "Y", m, u);
        u.setCausalObservability(CausalObservability.UNOBSERVED);
        setTrue(u, new Node[0], 0.5);
        setTrue(x, new Node[] {u}, 0.2, 0.8);
        setTrue(m, new Node[] {x}, 0.1, 0.9);
        setTrue(y, new Node[] {m, u}, 0.1, 0.5, 0.4, 0.8);
        return network;
    }

    /**
     * E: Z -> X, Z -> Y, X -> M, M -> Y, X -> Y, with C's tables for Z, X and P(M=T | X) = 0.1, 0.9;
     * P(Y=T | X, Z, M) rises with each parent.
     */
    static Network mediated() {
        Network network = new Network("E");
        Node z = add(network, "Z");
        Node x = add(network, "X", z);
        Node m = add(network, "M", x);
        Node y = add(network, "Y", z, m, x);
        setTrue(z, new Node[0], 0.4);
        setTrue(x, new Node[] {z}, 0.2, 0.7);
        setTrue(m, new Node[] {x}, 0.1, 0.9);
        setTrue(y, new Node[] {x, z, m}, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8);
        return network;
    }

    /**
     * A continuous root and its continuous child: root ~ N(0, 1), child | root ~ N(intercept + weight * root, 1).
     * G is ("K", "O", 0, 1); H is ("X", "Y", 1, 2).
     */
    static Network gaussian(String rootName, String childName, double intercept, double weight) {
        Network network = new Network("Gaussian");
        Node root = new Node(rootName, VariableValueType.CONTINUOUS);
        Node child = new Node(childName, VariableValueType.CONTINUOUS);
        network.getNodes().add(root);
        network.getNodes().add(child);
        network.getLinks().add(new Link(root, child));
        CLGaussian rootDistribution = (CLGaussian) root.newDistribution();
        rootDistribution.setMean(0, 0, 0.0);
        rootDistribution.setVariance(0, 0, 1.0);
        root.setDistribution(rootDistribution);
        CLGaussian childDistribution = (CLGaussian) child.newDistribution();
        childDistribution.setMean(0, 0, intercept);
        childDistribution.setVariance(0, 0, 1.0);
        childDistribution.setWeight(0, 0, 0, weight);
        child.setDistribution(childDistribution);
        return network;
    }

    /**
     * The named nodes of the network as causal nodes.
     */
    static List<CausalNode> causalNodes(Network network, String... names) {
        List<CausalNode> list = new ArrayList<>();
        for (String name : names) {
            list.add(new CausalNode(network.getNodes().get(name, true)));
        }
        return list;
    }

    /**
     * The named nodes of the network as an adjustment set.
     */
    static AdjustmentSet adjustmentSet(Network network, String... names) {
        List<AdjustmentSetNode> list = new ArrayList<>();
        for (String name : names) {
            list.add(new AdjustmentSetNode(network.getNodes().get(name, true)));
        }
        return new AdjustmentSet(list);
    }

    /**
     * The sorted names of a set's nodes, e.g. "[M, Z]".
     */
    static String names(NodeSet set) {
        List<String> list = new ArrayList<>();
        for (NodeSetItem item : set.getNodes()) {
            list.add(item.getNode().getName());
        }
        Collections.sort(list);
        return list.toString();
    }

    /**
     * N: roots X1, X2 with P(T) = 0.5, Y noisy-OR: P(Y=T | X1=T) = 0.8, P(Y=T | X2=T) = 0.6 (0 when F),
     * leak 0.1.
     */
    static Network noisy() {
        Network network = new Network("N");
        Node x1 = add(network, "X1");
        Node x2 = add(network, "X2");
        Node y = add(network, "Y");
        y.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
        network.getLinks().add(new Link(x1, y));
        network.getLinks().add(new Link(x2, y));
        setTrue(x1, new Node[0], 0.5);
        setTrue(x2, new Node[0], 0.5);
        setNoisy(y, x1, 0.8);
        setNoisy(y, x2, 0.6);
        Table leak = (Table) y.newDistribution(new NodeDistributionKey(y));
        leak.copyFrom(new double[] {0.9, 0.1});
        y.getDistributions().set(new NodeDistributionKey(y), leak);
        return network;
    }

    /**
     * Sets the noisy node's table for one parent: P(T) = pTrue when the parent is T, 0 when F.
     */
    static void setNoisy(Node node, Node parent, double pTrue) {
        Table table = (Table) node.newDistribution(new NodeDistributionKey(parent));
        table.copyFrom(new double[] {1, 0, 1 - pTrue, pTrue});
        node.getDistributions().set(new NodeDistributionKey(parent), table);
    }

    /**
     * Sets X to the state with the intervention type, makes P(Y) the engine's one query and
     * answers it.
     */
    static Table query(Inference inference, Network network, int xState, InterventionType type, QueryOptions options,
            QueryOutput output) throws Exception {
        inference.getEvidence().setState(variable(network, "X").getStates().get(xState), null, type);
        Table query = new Table(variable(network, "Y"));
        inference.getQueryDistributions().clear();
        inference.getQueryDistributions().add(query);
        inference.query(options, output);
        return query;
    }

    static Variable variable(Network network, String name) {
        return network.getVariables().get(name, true);
    }

    private static Node add(Network network, String name, Node... parents) {
        Node node = new Node(name, new String[] {"F", "T"});
        network.getNodes().add(node);
        for (Node parent : parents) {
            network.getLinks().add(new Link(parent, node));
        }
        return node;
    }

    /**
     * Sets P(node = T) for each combination of the parents' states, the first parent slowest.
     */
    static void setTrue(Node node, Node[] parents, double... pTrue) {
        Table table = (Table) node.newDistribution();
        VariableContextCollection sorted = table.getSortedVariables();
        for (int c = 0; c < pTrue.length; c++) {
            for (int state = 0; state < 2; state++) {
                int index = 0;
                for (int n = 0; n < sorted.size(); n++) {
                    Node owner = sorted.get(n).getVariable().getNode();
                    int s = state;
                    for (int p = 0; p < parents.length; p++) {
                        if (parents[p] == owner) {
                            s = (c >> (parents.length - 1 - p)) & 1;
                        }
                    }
                    index += table.stateRepeat(n) * s;
                }
                table.set(index, state == 1 ? pTrue[c] : 1 - pTrue[c]);
            }
        }
        node.setDistribution(table);
    }
}
