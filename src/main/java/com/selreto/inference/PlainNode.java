/*
 * Syntax argument node with no fields, dispatched to the visitor's visitEmptyStatement.
 */
package com.selreto.inference;

final class PlainNode extends ArgNode
{

    PlainNode (Context ctx, SyntaxToken token)
    {
        super(ctx);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitEmptyStatement(this);
    }

}
