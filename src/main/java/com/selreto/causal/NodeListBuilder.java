package com.selreto.causal;

final class NodeListBuilder<TNode extends CausalIdentifier>
{
    private final NodeBuffer list;

    NodeListBuilder(NodeBuffer list)
    {
        this.list = list;
    }

    public final boolean isEmpty()
    {
        // A builder created with a null buffer counts as empty; append and add need a buffer.
        return list == null;
    }

    public final NodeListBuilder<TNode> append(TNode node)
    {
        list.add(node);
        return this;
    }

    public final void add(CausalIdentifier node)
    {
        list.add(node);
    }

    public final NodeList<TNode> toNodeList()
    {
        // An empty builder yields a NodeList over a null chain, whose getFirst returns null.
        if (list == null)
            {
                return new NodeList<>(null);
            }

        return new NodeList<>(new NodeChain<>(list.build()));
    }

    final NodeBuffer getList()
    {
        return list;
    }

    /**
     * Builds a new NodeList on every call, the same as toNodeList.
     */
    public final NodeList<TNode> getNodeList()
    {
        return toNodeList();
    }

}
