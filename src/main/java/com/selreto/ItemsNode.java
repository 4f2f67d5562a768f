/*
 * Visitable node over a source expression. Each call to items wraps that source in a new
 * ExpressionList and Enumerable, so nothing is cached between calls.
 */
package com.selreto;

final class ItemsNode extends AbstractSourceNode {

    private Expression2 source;

    ItemsNode(NetworkContext context, Token startToken, Expression2 collection, Token endToken) {
        super(context);
        source = collection;
    }

    public final Enumerable<Item> items() {
        return new Enumerable<Item>(new ExpressionList<Item>(source));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
