/*
 * Syntax node for one call argument that keeps only the argument expression and hands itself to
 * visitors through visitArgument.
 */
package com.selreto.inference;

final class ArgumentSyntax extends NodeBase
        {

    final ExpressionNode expression;

    ArgumentSyntax(TokenKind kind, NameColonSyntax nameColon, SyntaxToken refKindKeyword, ExpressionNode expression)
    {
        super(kind);
        this.expression = expression;
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
        return visitor.visitArgument(this);
    }
}
