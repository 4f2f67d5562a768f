/*
 * Syntax node that keeps only its token kind and dispatches to the visitor's leaf-node method.
 */
package com.selreto.inference;

/*package*/ final class LeafNode extends ExpressionNode
{

    LeafNode(TokenKind tokenKind, GroupNode group)
    {
        super(tokenKind);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitLeafNode(this);
    }

}
