package com.selreto.causal;

import com.selreto.Node;
import com.selreto.TemporalType;

/**
 * Represents a node within an {@link AdjustmentSet}, with an optional time point.
 */
public final class AdjustmentSetNode implements NodeSetItem {

    /**
     * Initializes a new instance from a node.
     * @param node The node.
     */
    public AdjustmentSetNode(Node node) {
        // Passes a null time.
        this(node, null);
    }

    /**
     * Initializes a new instance from a node with optional time specified.
     * @param node The node.
     * @param time The time or null if the temporal type is contemporal.
     */
    public AdjustmentSetNode(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        this.node = node;

        // Only contemporal nodes are accepted. Other temporal types throw before the time is
        // validated.
        if (node.getTemporalType() == TemporalType.CONTEMPORAL) {
        }
        else {
            throw new UnsupportedOperationException("Dynamic Bayesian networks not yet supported.");
        }

        CausalUtils.validateTime(node, time);
        this.time = time;
    }

    private Node node;
    /**
     * Gets the node.
     */
    @Override
    public final Node getNode() { return node; }

    private Integer time;
    /**
     * Gets the time or null if the temporal type is contemporal.
     */
    @Override
    public final Integer getTime() { return time; }

}
