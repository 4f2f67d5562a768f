/*
 * Syntax node whose constructor receives an operand and a symbol but keeps neither; only the
 * context reaches the base class.
 */
package com.selreto.causal;

/**
 * Unary arg expression.
 */
final class UnaryArgumentExpression extends ExpressionBase
{
    UnaryArgumentExpression(ExpressionContext context, ExpressionBase t, NodeDistributionQuery symbol)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
