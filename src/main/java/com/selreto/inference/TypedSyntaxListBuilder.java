/*
 * Generic facade over a raw SyntaxListBuilder. Every call delegates, node reads are cast to TNode
 * without a check, and add returns this so elements can be chained.
 */
package com.selreto.inference;

final class TypedSyntaxListBuilder<TNode extends Expression>  {

    public final int getCount() {
        return _builder.getCount();
    }
    private final SyntaxListBuilder _builder;

    TypedSyntaxListBuilder(SyntaxListBuilder builder) {
        _builder = builder;
    }

    public final TNode getNode(int index) {
        return (TNode) _builder.getNode(index);
    }

    public final void setNode(int index, TNode value) {
        _builder.setNode(index, value);
    }

    public final TypedSyntaxListBuilder<TNode> add(TNode element) {
        this._builder.add(element);
        return this;
    }

    public final SyntaxListBuilder getBuilder() {
        return _builder;
    }

    public final SyntaxList<TNode> toList() {
        // Null is returned only when constructed with a null builder; otherwise the raw builder's
        // null, single or array shape is wrapped as a SyntaxList.
        if (_builder != null) {
            return _builder.toList();
        }
        else {
            return null;
        }
    }
}
