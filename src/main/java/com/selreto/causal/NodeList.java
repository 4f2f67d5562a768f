/*
 * Typed read-only view over a chain of nodes interleaved with separators, so that indexing and
 * counting see only the nodes.
 */
package com.selreto.causal;

final class NodeList<TNode extends CausalIdentifier>
{
    private final NodeChain<? extends CausalIdentifier> list;

    NodeList(NodeChain<? extends CausalIdentifier> list)
    {
        this.list = list;
    }

    final CausalIdentifier getFirst()
    {
        // A list built without a chain has no first node.
        if (list == null)
            {
                return null;
            }

        return list.getHead();
    }

    // nodes sit at even positions, separators between them
    public final int size()
    {
        // Rounds up so a chain ending in a node counts it: 5 entries (3 nodes, 2 separators) give
        // (5+1)>>1 = 3.
        return list.size() + 1 >> 1;
    }

    public final TNode get(int index)
    {
        // Index 2 maps to chain position 4, skipping the separators.
        return (TNode)list.get(index << 1);
    }

    public final NodeChain<? extends CausalIdentifier> chain()
    {
        return list;
    }
}
