/*
 * Wrapper node built from a parent context; visitors reach it through visitAssignmentExpression.
 */
package com.selreto.inference;

final class VisitableLeafVariable extends WrapNode
{

    VisitableLeafVariable(Context parent, SyntaxToken node, SyntaxToken variable)
    {
        super(parent);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitAssignmentExpression(this);
    }

}
