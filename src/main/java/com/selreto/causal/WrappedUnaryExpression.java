/*
 * Node that keeps the primary expression following a marker token as inner, drops the token, and
 * dispatches to the visitor overload for this type.
 */
package com.selreto.causal;

/**
 * Unary expression.
 */
final class WrappedUnaryExpression extends ExpressionNode
{
    WrappedUnaryExpression(ExpressionContext context, ExpressionType octothorpe, PrimaryExpression expr)
    {
        super(context);
        this.inner = expr;
    }

    final PrimaryExpression inner;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
