package com.selreto.causal;

/**
 * Generic name: an identifier with a type argument list.
 */
final class ValueSource extends NamedDeclaration
{
    private final Token identifier;

    /**
     * The type arguments are not kept.
     */
    ValueSource(CausalExpressionContext kind, Token identifier, TypeArgumentList typeArguments)
    {
        super(kind);
        this.identifier = identifier;
    }

    @Override
    public final Token getToken()
    {
        return identifier;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
