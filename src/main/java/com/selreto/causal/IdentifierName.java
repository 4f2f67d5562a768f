package com.selreto.causal;

/**
 * Simple name: an identifier used as an expression or a type.
 */
final class IdentifierName extends NamedDeclaration
{
    final Token token;

    IdentifierName(CausalExpressionContext kind, Token token)
    {
        super(kind);
        this.token = token;
    }

    @Override
    public final Token getToken()
    {
        return token;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
