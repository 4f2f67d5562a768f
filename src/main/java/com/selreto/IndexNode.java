package com.selreto;

final class IndexNode extends IndexedExpression {

    /**
     * Dispatches to the visitor overload for index nodes; adds no fields.
     */
    IndexNode(NetworkContext context, IndexedExpression parent, Expression2 index) {
        super(context);

    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
