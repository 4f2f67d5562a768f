/*
 * Syntax node that receives two operand expressions and a token between them; none is stored, and
 * only the context goes to the base class.
 */
package com.selreto.causal;

final class PairedExpression extends ExpressionBase
{
    PairedExpression(ExpressionContext context, ExpressionBase lhs, ExpressionType open, ExpressionBase rhs)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
