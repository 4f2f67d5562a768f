package com.selreto.causal;

/**
 * Local declaration statement: optional await and using keywords, modifiers and a variable declaration.
 */
final class LocalDeclarationStatement extends ValueExpression
{
    final Token awaitKeyword;
    final Token usingKeyword;
    final CausalIdentifier modifiers;
    final ExpressionSyntax declaration;

    /**
     * The semicolon is not kept.
     */
    LocalDeclarationStatement(ExpressionContext kind, Token awaitKeyword, Token usingKeyword, CausalIdentifier modifiers, ExpressionSyntax declaration, Token semicolon)
    {
        super(kind);
        this.awaitKeyword = awaitKeyword;
        this.usingKeyword = usingKeyword;
        this.modifiers = modifiers;
        this.declaration = declaration;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
