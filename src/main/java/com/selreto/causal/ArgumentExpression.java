package com.selreto.causal;

/**
 * Argument expression.
 */
final class ArgumentExpression extends ExpressionBase
{
    ArgumentExpression(ExpressionContext context, ExpressionNode id, Statement args)
    {
        super(context);
    }

    /**
     * Double dispatch to the ArgumentExpression overload of the visitor.
     */
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }


}
