package com.selreto.causal;

final class MemberAccess2 extends PrimaryExpression
{
    final ExpressionBase target;

    MemberAccess2(CausalExpressionContext e, Token operator, ExpressionBase target, Token value)
    {
        super(e);
        this.target = target;
    }

    /**
     * Double dispatch: the visitor's overload for MemberAccess2 handles this node.
     */
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
