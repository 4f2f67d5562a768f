package com.selreto;

/**
 * A node in topological order, with its depth: the shortest and the longest path to it from a
 * node without parents.
 */
public final class TopologicalSortNodeInfo {

    private final Node node;

    private final int minDepth;

    private final int maxDepth;

    TopologicalSortNodeInfo(Node node, int minDepth, int maxDepth) {
        this.node = node;
        this.minDepth = minDepth;
        this.maxDepth = maxDepth;
    }

    public final Node getNode() {
        return node;
    }

    public final int getMinDepth() {
        return minDepth;
    }

    public final int getMaxDepth() {
        return maxDepth;
    }
}
