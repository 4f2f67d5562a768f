/*
 * Expression node that keeps only its token kind and, when visited, dispatches to the visitor's
 * branch-node method.
 */
package com.selreto.inference;

/*package*/ final class BranchNode extends ExpressionNode
{
    BranchNode(TokenKind tokenKind, ExpressionNode expression, GroupNode group)
    {
        super(tokenKind);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitBranchNode(this);
    }

}
