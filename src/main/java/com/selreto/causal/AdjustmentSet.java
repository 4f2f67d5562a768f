package com.selreto.causal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a set of nodes used for an adjustment set within a causal network.
 */
public final class AdjustmentSet implements NodeSet {

    /**
     * Initializes a new adjustment set from a collection of nodes.
     * @param nodes The nodes in the adjustment set.
     */
    public AdjustmentSet(final List<AdjustmentSetNode> nodes) {
        setNodes(nodes);    
    }

    /**
     * Initializes a new adjustment set from a collection of nodes.
     * @param nodes The nodes in the adjustment set.
     */
    public AdjustmentSet(final AdjustmentSetNode ... nodes) {
        setNodes(Arrays.asList(nodes));  
    }

    private void setNodes(final List<AdjustmentSetNode> nodes) {
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        // This is a read-only view, not a copy. Later changes to the supplied list or varargs
        // array show through.
        final List<AdjustmentSetNode> copy0 = Collections.unmodifiableList(nodes);
        this.nodes = copy0;
    }

    private List<AdjustmentSetNode> nodes;
    /**
     * Gets the members of this node set.
     */
    @Override
    public final List<AdjustmentSetNode> getNodes() {
    	return this.nodes;
    }
}
