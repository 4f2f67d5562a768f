package com.selreto.causal;

/**
 * Growable list of the nodes and separator tokens the parser collects while it reads a list. A
 * list builder or scratch list wraps one; build turns the entries into the head a NodeChain reads.
 */
final class NodeBuffer
{
    private CausalIdentifier[] nodes;
    private int count;

    NodeBuffer(int capacity)
    {
        this.nodes = new CausalIdentifier[capacity];
    }

    final int count()
    {
        return count;
    }

    final CausalIdentifier get(int index)
    {
        return nodes[index];
    }

    final void set(int index, CausalIdentifier node)
    {
        nodes[index] = node;
    }

    final void add(CausalIdentifier node)
    {
        if (count == nodes.length)
        {
            CausalIdentifier[] grown = new CausalIdentifier[nodes.length << 1];
            System.arraycopy(nodes, 0, grown, 0, count);
            nodes = grown;
        }
        nodes[count++] = node;
    }

    final boolean containsKind(int rawKind)
    {
        for (int i = 0; i < count; i++)
        {
            if (nodes[i].getRawKind() == rawKind)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The entries as a chain head: null when there are none, the entry itself when there is one,
     * otherwise a list node whose slots hold copies of the entries, so clearing the buffer later
     * leaves the head intact.
     */
    final CausalIdentifier build()
    {
        if (count == 0)
        {
            return null;
        }
        if (count == 1)
        {
            return nodes[0];
        }
        Object[] slots = new Object[count];
        for (int i = 0; i < count; i++)
        {
            VariableStateCache<CausalIdentifier> slot = new VariableStateCache<>();
            slot.value = nodes[i];
            slots[i] = slot;
        }
        return new ObjectArrayExpression(slots);
    }

    final <TNode extends CausalIdentifier> NodeChain<TNode> toChain()
    {
        return new NodeChain<>(build());
    }

    /**
     * Empties the buffer, so it can be filled again.
     */
    final void clear()
    {
        for (int i = 0; i < count; i++)
        {
            nodes[i] = null;
        }
        count = 0;
    }
}
