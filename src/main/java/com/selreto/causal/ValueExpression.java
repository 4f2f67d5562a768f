package com.selreto.causal;

/**
 * Statement built with an ExpressionContext kind; also the base of list nodes.
 */
abstract class ValueExpression extends PrimaryExpression
{
    ValueExpression(ExpressionContext context)
    {
        super(ObjectFormatter.toKind(context.getValue()));
    }

    /**
     * List nodes (ArrayBackedExpression) have the LIST kind.
     */
    ValueExpression()
    {
        super(CausalExpressionContext.LIST);
    }

    /**
     * A list node has no visitor overload of its own, so it is visited as a default node; the
     * statements override this.
     */
    @Override
    public <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitDefault(this);
    }
}
