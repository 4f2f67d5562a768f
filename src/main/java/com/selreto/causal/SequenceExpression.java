package com.selreto.causal;

/**
 * Expression node that the visitor names; it keeps only its kind.
 */
final class SequenceExpression extends ExpressionBase
{
    SequenceExpression(CausalExpressionContext kind)
    {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
