/*
 * Expression node whose accept reaches ExpressionVisitor's final visit(TypedIdentifierExpression),
 * so a visitor can handle it only through visitDefault.
 */
package com.selreto.causal;

final class TypedIdentifierExpression extends CausalExpression
{
    TypedIdentifierExpression(CausalExpressionContext context, @SuppressWarnings("UnusedParameters") Token token, @SuppressWarnings("UnusedParameters") CausalIdentifier identifier, @SuppressWarnings("UnusedParameters") Token typeToken)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
