package com.selreto.causal;

/**
 * Type argument list between angle brackets.
 */
final class TypeArgumentList extends CausalExpression
{
    /**
     * No part is kept. It has no visitor overload of its own, so it is visited as a default node.
     */
    TypeArgumentList(CausalExpressionContext kind, Token lessThanToken, CausalIdentifier arguments, Token greaterThanToken)
    {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitDefault(this);
    }
}
