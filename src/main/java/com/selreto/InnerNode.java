/*
 * Visitable node wrapping one inner expression; the start and end tokens passed to its constructor
 * are not stored.
 */
package com.selreto;

final class InnerNode extends AbstractExpression {

    final Expression inner;

    InnerNode(NetworkContext context, Token startToken, Expression inner, Token endToken) {
        super(context);

        this.inner = inner;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
