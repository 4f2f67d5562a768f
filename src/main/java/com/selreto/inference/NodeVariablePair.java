package com.selreto.inference;

import com.selreto.Node;

/**
 * A vertex of the elimination graph: a network node at a time.
 */
final class NodeVariablePair
{

    final Node node;
    /**
     * The time slice, or null for a node that is not temporal.
     */
    final Integer time;

    NodeVariablePair(Node node, Integer time)
    {
        this.node = node;
        this.time = time;
    }

}
