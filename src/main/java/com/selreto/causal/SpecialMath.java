package com.selreto.causal;

/**
 * Literal: a numeric, string, character, true, false, null or default token.
 */
final class SpecialMath extends ExpressionBase
{
    final Token symbol;

    SpecialMath(CausalExpressionContext kind, Token symbol)
    {
        super(kind);
        this.symbol = symbol;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
