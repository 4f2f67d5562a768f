/*
 * Syntax node holding one ArgNode key, dispatched to the visitor's visitClassDeclaration.
 */
package com.selreto.inference;

final class KeyedNode extends NodeBase
{

    final ArgNode key;

    KeyedNode(Context ctx, SyntaxToken token, ArgNode n)
    {
        super(ctx);

        key = n;
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitClassDeclaration(this);
    }

}
