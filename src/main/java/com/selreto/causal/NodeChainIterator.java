/*
 * Walks a NodeChain by index, starting from -1, so the first next returns element 0. hasNext asks
 * chain.size() on each call. Calling next past the end throws IllegalStateException.
 */
package com.selreto.causal;

import java.util.Iterator;

final class NodeChainIterator<TNode extends CausalIdentifier> implements Iterator {

    NodeChainIterator(NodeChain<TNode> chain) {
        super();
        this.chain = chain;
        this.index = -1;
    }

    private NodeChain<TNode> chain;
    private int index;

    public final boolean hasNext() {
        return index +1 < chain.size();
    }

    public final Object next() {
        if (this.hasNext()) {
            this.index++;
            return chain.get(index);
        }
        throw new IllegalStateException();
    }
}
