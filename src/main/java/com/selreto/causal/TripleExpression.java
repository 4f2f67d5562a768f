/*
 * Syntax node that stores three operand expressions in order as first, second and third, dropping
 * the two separator tokens between them; accept dispatches to the visitor overload.
 */
package com.selreto.causal;

/**
 * Expression with three operands.
 *
 */
final class TripleExpression extends ExpressionBase
{
    TripleExpression(ExpressionContext context, ExpressionBase lhs, ExpressionType middle, ExpressionBase mhs, ExpressionType rbrac, ExpressionBase rhs)
    {
        super(context);
        this.first = lhs;
        this.second = mhs;
        this.third = rhs;
    }

    final ExpressionBase first, second, third;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
