/*
 * Visitable node with left and right tokens that code in the same package can set. Each call to
 * items wraps the private source in a new ExpressionList and Enumerable.
 */
package com.selreto;

final class SelectNode extends ExpressionNode {

    private Expression2 source;

    Token left;
    Token right;

    SelectNode(NetworkContext context) {
        super(context);
    }

    public final Enumerable<Expression> items() {
        return new Enumerable<Expression>(new ExpressionList<Expression>(source));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
