/*
 * Creates node buffers with an initial capacity of 10 and wraps them in typed builders; each call
 * returns a fresh buffer that no other caller shares.
 */
package com.selreto.causal;

final class NodeBufferFactory {

    static NodeBuffer newBuffer() {
        return new NodeBuffer(10);
    }

    final <TNode extends CausalIdentifier> TypedNodeBuffer<TNode> allocateList() {
        return new TypedNodeBuffer<TNode>(newBuffer());
    }

    final  <TNode extends CausalIdentifier> NodeListBuilder<TNode> allocateSeparatedList() {
        return new NodeListBuilder<TNode>(newBuffer());
    }
}
