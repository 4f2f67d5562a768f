/*
 * Syntax node for a constant whose constructor receives the marker token but keeps nothing besides
 * the context given to the base.
 */
package com.selreto.causal;

/**
 * Constant expression.
 */
final class ConstantExpression extends ValueExpression
{

    ConstantExpression(ExpressionContext context, ExpressionType octothorpe)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
