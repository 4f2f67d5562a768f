/*
 * PrimaryExpression subclass whose accept reaches the final visit(TypedValueExpression), so
 * visitors handle it only through visitDefault.
 */
package com.selreto.causal;

final class TypedValueExpression extends PrimaryExpression
{
    TypedValueExpression(CausalExpressionContext context, @SuppressWarnings("UnusedParameters") Token token, @SuppressWarnings("UnusedParameters") ExpressionBase expression, @SuppressWarnings("UnusedParameters") Token typeToken)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
