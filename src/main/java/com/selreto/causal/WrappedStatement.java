/*
 * Statement node that keeps the operand expression following a keyword token and discards the
 * token itself; accept hands it to the visitor overload.
 */
package com.selreto.causal;

/**
 * Unary expression.
 */
final class WrappedStatement extends ExpressionNode
{
    WrappedStatement(ExpressionContext context, ExpressionType keyword, ExpressionBase t)
    {
        super(context);
        this.operand = t;
    }

    final ExpressionBase operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
