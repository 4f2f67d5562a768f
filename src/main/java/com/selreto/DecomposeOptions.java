package com.selreto;

/**
 * Options for {@link Decomposer}.
 */
public final class DecomposeOptions {

    private double gap;

    private Double nodeWidthOverride;

    /**
     * Gets the gap between the nodes that one node is split into.
     */
    public final double getGap() {
        return gap;
    }

    /**
     * Sets the gap between the nodes that one node is split into.
     */
    public final void setGap(double value) {
        gap = value;
    }

    /**
     * Gets the node width used to lay out split nodes, or null to use each node's own width.
     */
    public final Double getNodeWidthOverride() {
        return nodeWidthOverride;
    }

    /**
     * Sets the node width used to lay out split nodes, or null to use each node's own width.
     */
    public final void setNodeWidthOverride(Double value) {
        nodeWidthOverride = value;
    }
}
