/*
 * Typed, read-only view over one raw node that may be absent, a single node or a list node. A null
 * node counts as empty and a non-list node as exactly one element. An ArrayBase list node counts
 * as its items, each wrapped in a SlotHolder. Iteration goes through SyntaxListEnumerator, which
 * reads elements by index with getNodeAt.
 */
package com.selreto.inference;

import java.util.Iterator;

final class SyntaxList<TNode extends Expression> implements Iterable<TNode> {

    @Override
    public final Iterator<TNode> iterator() {
        return new SyntaxListEnumerator<TNode>(this);
    }

    private final Expression _node;

    SyntaxList(Expression node) {
        _node = node;
    }

    final Expression getNode() {
        return _node;
    }

    /**
     * For example, an ArrayBase list node with three items gives 3. A list node that is not an
     * ArrayBase throws IllegalStateException.
     */
    public final int getCount() {
        if (_node == null) {
            return 0;
        }
        else if (_node.isList()) {
            ArrayBase ab = _node instanceof ArrayBase ? (ArrayBase) _node : null;
            if(ab != null) {
                return ab.items.length;
            }
            else throw new IllegalStateException("Typed syntax list: Count method not complete.");
        }
        else {
            return 1;
        }
    }

    /**
     * Raw integer kinds are compared, and the loop stops at the first match.
     */
    public final boolean containsKind(int rawKind) {
        for (TNode item : this) {
            if (item.getRawKind() == rawKind) {
                return true;
            }
        }
        return false;
    }

    public final TNode getNodeAt(int index) {
        if (_node == null) {
            return null;
        }
        else if (_node.isList()) {
            ArrayBase ab = _node instanceof ArrayBase ? (ArrayBase) _node : null;
            if(_node.isList() && ab != null) {
                // Each list item is a SlotHolder, so the node is unwrapped from its value. An
                // index outside the items array fails on the array access itself.
                SlotHolder<Expression> n = (SlotHolder<Expression>)ab.items[index];
                return (TNode)n.value;
            }
            else throw new IllegalStateException("GetSlot not implemented.");
        }
        else {
            // A single node only answers index 0; any other index throws IllegalStateException.
            if (index == 0) {
                return (TNode)_node;
            }
            else {
                throw new IllegalStateException();
            }
        }
    }
}
