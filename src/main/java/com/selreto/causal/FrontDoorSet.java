package com.selreto.causal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Set of nodes in a network for front-door adjustment.
 */
public final class FrontDoorSet implements NodeSet {

    /**
     * Creates a set of nodes satisfying the front-door criterion.
     *
     * @param nodes Array of nodes satisfying the front-door criterion.
     *
     */
    public FrontDoorSet(FrontDoorSetNode... nodes) {
        this(Arrays.asList(nodes));
    }

    /**
     * Creates a set of nodes satisfying the front-door criterion.
     *
     * @param nodes List of nodes satisfying the front-door criterion.
     *
     */
    public FrontDoorSet(List<FrontDoorSetNode> nodes) {
        setNodes(nodes);
    }

    private void setNodes(List<FrontDoorSetNode> value) {
        if (value == null) {
            throw new NullPointerException("nodes");
        }
        // The list is wrapped, not copied. The wrapper blocks writes through getNodes, but later
        // changes to the caller's list or array still show through.
        nodes = Collections.unmodifiableList(value);
    }

    /**
     * Gets the nodes in this set.
     */
    @Override
    public List<FrontDoorSetNode> getNodes() {
        return nodes;
    }

    private List<FrontDoorSetNode> nodes;
}
