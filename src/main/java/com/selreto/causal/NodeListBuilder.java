package com.selreto.causal;

final class NodeListBuilder<TNode extends CausalIdentifier>
{
    private final NodeBuffer list;

    NodeListBuilder(NodeBuffer list)
    {
        this.list = list;
    }

    public final boolean isNull()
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

    /**
     * Separators sit between the nodes (see NodeList).
     */
    public final void addSeparator(Token separator)
    {
        list.add(separator);
    }

    /**
     * Hands the entries back once the list built from them is taken.
     */
    public final void free()
    {
        list.clear();
    }

    public final NodeList<TNode> toSeparatedList()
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
     * Builds a new NodeList on every call, the same as toSeparatedList.
     */
    public final NodeList<TNode> toList()
    {
        return toSeparatedList();
    }

}
