/*
 * Syntax node wrapping one ExpressionNode target, built with a TokenKind and dispatched through
 * visitEqualsValueClause.
 */
package com.selreto.inference;

final class ReferenceNode extends NodeBase
{

    final ExpressionNode target;

    ReferenceNode (TokenKind ctx, SyntaxToken token , ExpressionNode n)
    {
        super(ctx);

        target = n;
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitEqualsValueClause(this);
    }

}
