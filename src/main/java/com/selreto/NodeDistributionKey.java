package com.selreto;

/**
 * Identifies one of a node's distributions: a temporal order and, for noisy nodes, the related
 * node (a parent, or the node itself for the leak distribution).
 */
public final class NodeDistributionKey implements Comparable<NodeDistributionKey> {

    private static final NodeDistributionKey DEFAULT = new NodeDistributionKey();

    private final int order;

    private final Node relatedNode;

    /**
     * The key of order 0 with no related node.
     */
    public NodeDistributionKey() {
        this(0, null);
    }

    /**
     * The key of order 0 for the related node of a noisy node.
     */
    public NodeDistributionKey(Node relatedNode) {
        this(0, relatedNode);
    }

    public NodeDistributionKey(int order, Node relatedNode) {
        this.order = order;
        this.relatedNode = relatedNode;
    }

    /**
     * Gets the key of order 0 with no related node.
     */
    public static NodeDistributionKey getDefault() {
        return DEFAULT;
    }

    public final int getOrder() {
        return order;
    }

    /**
     * Gets the related node, or null.
     */
    public final Node getRelatedNode() {
        return relatedNode;
    }

    /**
     * Orders keys by order, then by the index of the related node, no related node first.
     */
    @Override
    public final int compareTo(NodeDistributionKey other) {
        int c = Integer.compare(order, other.order);
        if (c != 0 || relatedNode == other.relatedNode) {
            return c;
        }
        if (relatedNode == null || other.relatedNode == null) {
            return relatedNode == null ? -1 : 1;
        }
        c = Integer.compare(relatedNode.getIndex(), other.relatedNode.getIndex());
        return c != 0 ? c : Integer.compare(System.identityHashCode(relatedNode), System.identityHashCode(other.relatedNode));
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof NodeDistributionKey && order == ((NodeDistributionKey) obj).order && relatedNode == ((NodeDistributionKey) obj).relatedNode;
    }

    @Override
    public final int hashCode() {
        return order * 31 + System.identityHashCode(relatedNode);
    }

    @Override
    public final String toString() {
        return relatedNode == null ? Integer.toString(order) : order + " " + relatedNode.getName();
    }
}
