package com.selreto.causal;

/**
 * Name colon: an argument's name followed by a colon.
 */
final class CausalVisitable extends CausalExpression
{
    /**
     * No part is kept.
     */
    CausalVisitable(CausalExpressionContext kind, IdentifierName name, Token colonToken)
    {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
