/*
 * Visitable node holding left and right subexpressions; the separator token between them is not
 * stored.
 */
package com.selreto;

final class PairNode extends Expression {

    final Expression left;

    final Expression right;

    PairNode(NetworkContext context, Expression left, Token separator, Expression right) {
        super(context);

        this.left = left;
        this.right = right;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
