package com.selreto;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Orders the nodes of a network so that parents come before their children, through links of
 * temporal order 0. Among nodes that are ready at the same time, the lower index comes first.
 */
public final class TopologicalSort {

    private TopologicalSort() {
    }

    /**
     * Returns the nodes in topological order.
     *
     * @throws InvalidNetworkException the network is not a directed acyclic graph.
     */
    public static Node[] sort(Network network) {
        int[] order = checkedOrder(network);
        Node[] nodes = new Node[order.length];
        for (int n = 0; n < order.length; n++) {
            nodes[n] = network.getNodes().get(order[n]);
        }
        return nodes;
    }

    /**
     * Returns the nodes in topological order, with their depths.
     *
     * @throws InvalidNetworkException the network is not a directed acyclic graph.
     */
    public static TopologicalSortNodeInfo[] sortWithDepth(Network network) {
        int[] order = checkedOrder(network);
        int count = order.length;
        int[] minDepth = new int[count];
        int[] maxDepth = new int[count];
        TopologicalSortNodeInfo[] result = new TopologicalSortNodeInfo[count];
        for (int n = 0; n < count; n++) {
            Node node = network.getNodes().get(order[n]);
            boolean root = true;
            for (Link link : node.getLinksIn()) {
                if (link.getTemporalOrder() == 0) {
                    int parent = link.getFrom().getIndex();
                    minDepth[order[n]] = root ? minDepth[parent] + 1 : Math.min(minDepth[order[n]], minDepth[parent] + 1);
                    maxDepth[order[n]] = Math.max(maxDepth[order[n]], maxDepth[parent] + 1);
                    root = false;
                }
            }
            result[n] = new TopologicalSortNodeInfo(node, minDepth[order[n]], maxDepth[order[n]]);
        }
        return result;
    }

    private static int[] checkedOrder(Network network) {
        int[] order = order(network.getNodes().size(), network.getLinks());
        if (order == null) {
            throw new InvalidNetworkException("The network is not a Directed Acyclic Graph (DAG).");
        }
        return order;
    }

    /**
     * Returns the node indexes in topological order through the links of temporal order 0, or
     * null when they form a cycle.
     */
    static int[] order(int nodeCount, List<Link> links) {
        List<List<Integer>> children = new ArrayList<>(nodeCount);
        int[] parents = new int[nodeCount];
        for (int n = 0; n < nodeCount; n++) {
            children.add(new ArrayList<>());
        }
        for (Link link : links) {
            if (link.getTemporalOrder() == 0) {
                children.get(link.getFrom().getIndex()).add(link.getTo().getIndex());
                parents[link.getTo().getIndex()]++;
            }
        }
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int n = 0; n < nodeCount; n++) {
            if (parents[n] == 0) {
                ready.add(n);
            }
        }
        int[] order = new int[nodeCount];
        int count = 0;
        while (!ready.isEmpty()) {
            int n = ready.poll();
            order[count++] = n;
            for (int child : children.get(n)) {
                if (--parents[child] == 0) {
                    ready.add(child);
                }
            }
        }
        return count == nodeCount ? order : null;
    }
}
