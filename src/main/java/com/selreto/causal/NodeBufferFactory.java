package com.selreto.causal;

final class NodeBufferFactory {

    /**
     * Every buffer starts with room for 10 nodes, and each typed buffer or list builder gets its
     * own fresh buffer.
     */
    static NodeBuffer createBuffer() {
        return new NodeBuffer(10);
    }

    final <TNode extends CausalIdentifier> TypedNodeBuffer<TNode> newTypedBuffer() {
        return new TypedNodeBuffer<TNode>(createBuffer());
    }

    final  <TNode extends CausalIdentifier> NodeListBuilder<TNode> newListBuilder() {
        return new NodeListBuilder<TNode>(createBuffer());
    }
}
