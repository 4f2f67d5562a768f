/*
 * Expression node built from a parent token kind; visitors reach it through
 * visitDeclarationExpression.
 */
package com.selreto.inference;

final class VisitableLeafNode extends ExpressionNode
{

    VisitableLeafNode(TokenKind parent, BaseQueryNode baseNode, AbstractQueryNode nativeNode)
    {
        super(parent);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
    {
        return visitor.visitDeclarationExpression(this);
    }

}
