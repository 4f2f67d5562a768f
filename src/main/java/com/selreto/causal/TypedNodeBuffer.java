package com.selreto.causal;

/**
 * Typed view over a shared NodeBuffer. get casts without checking, so anything stored through the
 * underlying buffer must be a TNode.
 */
final class TypedNodeBuffer<TNode extends CausalIdentifier> {

    TypedNodeBuffer(NodeBuffer buffer) {
        super();
        this.buffer = buffer;
    }

    private final NodeBuffer buffer;

    public final int count() {
        return buffer.count();
    }

    public final TNode get(int index) {
        return (TNode) buffer.get(index);
    }

    public final void set(int index, TNode value) {
        buffer.set(index, value);
    }

    public final TypedNodeBuffer<TNode> add(TNode value) {
        buffer.add(value);
        return this;
    }

    public final NodeBuffer getBuffer() {
        return buffer;
    }

    public final NodeChain<TNode> toChain() {
        // A wrapper built without a buffer yields a null chain rather than an empty one.
        return buffer!=null?(NodeChain<TNode>) buffer.toChain():null;
    }

    /**
     * Hands the entries back once the list built from them is taken; the buffer can then be
     * filled again.
     */
    public final void free() {
        buffer.clear();
    }
}
