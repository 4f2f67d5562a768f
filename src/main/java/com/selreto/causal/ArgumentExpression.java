package com.selreto.causal;

/**
 * Argument expression.
 */
final class ArgumentExpression extends ExpressionBase
{
    /**
     * The designation: the name or parenthesized names declared.
     */
    final Statement designation;

    ArgumentExpression(ExpressionContext context, ExpressionNode id, Statement args)
    {
        super(context);
        this.designation = args;
    }

    /**
     * Double dispatch to the ArgumentExpression overload of the visitor.
     */
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }


}
