/*
 * Expression node pairing a left and a right identifier; accept dispatches to the visitor overload
 * for BinaryExpression.
 */
package com.selreto.causal;

final class BinaryExpression extends CausalExpression
{
    final CausalIdentifier left;
    final CausalIdentifier right;

    BinaryExpression(CausalExpressionContext e, CausalIdentifier left, CausalIdentifier right)
    {
        super(e);
        this.left = left;
        this.right = right;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
