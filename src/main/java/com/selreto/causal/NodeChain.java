/*
 * Read-only typed view of a single head node, which is either one element or a list node. Only a
 * list head that is an ArrayBackedExpression is supported, with its elements read from the
 * VariableStateCache slots in its values array. Other list heads make size and get throw
 * IllegalStateException.
 */
package com.selreto.causal;

import java.util.Iterator;

final class NodeChain<TNode extends CausalIdentifier> implements Iterable<TNode> {

    NodeChain(CausalIdentifier head) {
        super();
        this.head = head;
    }

    private final CausalIdentifier head;

    final CausalIdentifier getHead() {
        return head;
    }

    @Override
    public final Iterator<TNode> iterator() {
        return new NodeChainIterator<TNode>(this);
    }

    /**
     * Iterates through NodeChainIterator, so it fails in the same way as size and get on
     * unsupported list heads; an empty chain gives false.
     */
    public final boolean containsKind(int kind) {
        for(CausalIdentifier node : this){
            if(node.getRawKind() == kind)
                return true;
        }
        return false;
    }

    public final int size() {

        // A null head counts as empty, and a non-list head counts as one element.
        if(head == null)
            return 0;

        if (head.isList())
        {
            ArrayBackedExpression arrayNode = head instanceof ArrayBackedExpression ? (ArrayBackedExpression) head : null;
            if (arrayNode != null)
            {
                // Counts every slot in the values array, so the size equals the array's length.
                return arrayNode.values.length;
            }
            else
                throw new IllegalStateException("Typed syntax list: Count method not complete.");
        }
        else
            return 1;
    }

    public final TNode get(int index) {
        if(head == null)
            return null;

        if (head.isList())
        {
            if (head.isList())
            {
                ArrayBackedExpression arrayNode = head instanceof ArrayBackedExpression ? (ArrayBackedExpression) head : null;
                if (arrayNode != null)
                {
                    // An index outside the values array throws ArrayIndexOutOfBoundsException.
                    VariableStateCache slot = (VariableStateCache) arrayNode.values[index];
                    return (TNode) slot.value;
                }
                else
                    throw new IllegalStateException("GetSlot not implemented.");
            }
            else
                throw new IllegalStateException("GetSlot not implemented.");
        }
        else
        {
            // A single-node chain answers only index 0; any other index throws
            // IllegalStateException.
            if (index == 0)
                return (TNode) head;
            else
                throw new IllegalStateException();
        }
    }
}
