package com.selreto.causal;

final class ReturnStatement extends PrimaryExpression
{
    final ExpressionBase target;

    ReturnStatement(CausalExpressionContext e, Token operator, ExpressionBase target, Token value)
    {
        super(e);
        this.target = target;
    }

    /**
     * Double dispatch: the visitor's overload for ReturnStatement handles this node.
     */
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
