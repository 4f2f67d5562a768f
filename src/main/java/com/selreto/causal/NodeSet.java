package com.selreto.causal;

import java.util.List;

/**
 * Represents a set of nodes at possibly multiple time-points.
 *
 */
public interface NodeSet {

    /**
     * Returns the list of node/time-point pairs for this set.
     *
     * @return list of node/time-point pairs for this set
     * @see CausalNode
     */
    List<? extends NodeSetItem> getNodes();

}
