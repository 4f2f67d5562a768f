package com.selreto.causal;

import com.selreto.Node;

/**
 * A node which can be part of a front-door set.
 */
public final class FrontDoorSetNode implements NodeSetItem {

    /**
     * Creates an instance with the specified node.
     *
     * @param node
     *            The node to include.
     * 		      Cannot be null.
     */
    public FrontDoorSetNode(Node node) {
        this(node, null);
    }

    /**
     * Creates an instance with the specified node.
     *
     * @param node
     *            The node to include.
     *            Cannot be null.
     * @param time
     *            The time offset. Can be null.
     */
    public FrontDoorSetNode(Node node, Integer time) {
        // The node must be non-null, while the time may be null. validateTime validates the pair
        // before any field is set.
        if (node == null) {
            throw new NullPointerException("node");
        }
        CausalUtils.validateTime(node, time);
        this.setNode(node);
        this.setTime(time);
    }

    private void setNode(Node value) {
        node = value;
    }

    private Node node;

    /**
     * Gets the node.
     */
    @Override
    public Node getNode() {
        return node;
    }

    /**
     * Gets the time offset.
     */
    @Override
    public Integer getTime() {
        return time;
    }

    private void setTime(Integer value) {
        time = value;
    }

    private Integer time;
}
