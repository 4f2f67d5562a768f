package com.selreto;

final class IndexNode extends IndexedExpression {

    final IndexedExpression parent;

    final Expression2 index;

    /**
     * Dispatches to the visitor overload for index nodes; keeps what is indexed and the index.
     */
    IndexNode(NetworkContext context, IndexedExpression parent, Expression2 index) {
        super(context);

        this.parent = parent;
        this.index = index;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
