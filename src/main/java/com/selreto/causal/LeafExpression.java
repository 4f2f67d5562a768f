/*
 * Leaf syntax node whose constructor ignores the given symbol, so each instance carries only its
 * context and visitor dispatch.
 */
package com.selreto.causal;

/**
 * Leaf expression.
 */
final class LeafExpression extends ExpressionBase
{

    LeafExpression(ExpressionContext context, NodeDistributionQuery symbol)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
