package com.selreto.causal;

import com.selreto.Node;

/**
 * Represents a possibly time-point instance of a node, for example, time-point <code>Age[3]</code>.
 *
 * @see NodeSet
 */
public interface NodeSetItem {

    /**
     * Returns the node.
     *
     * @return node
     */
    Node getNode();

    /**
     * Returns the optional time-point for this node, for example, 1 for node <code>Age[1]</code>. Time-points are relative to the
     * current time-point 0, and can be negative for past times, positive for future times, or null for non-time-series nodes.
     *
     * @return time-point
     */
    Integer getTime();

}
