/*
 * Expression node holding an assignment's target and its identifier value; accept hands the node
 * to the visitor's AssignmentExpression overload.
 */
package com.selreto.causal;

final class AssignmentExpression extends PrimaryExpression
{
    final ExpressionBase target;

    final CausalIdentifier value;

    AssignmentExpression(CausalExpressionContext e, Token keyword, Token type, ExpressionBase target, Token separator, Token parameters, CausalIdentifier value, Token begin)
    {
        super(e);
        // Only target and value are kept; the other tokens passed in are not stored.
        this.target = target;
        this.value = value;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
