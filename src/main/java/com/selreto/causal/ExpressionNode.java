package com.selreto.causal;

/**
 * Abstract base that adds nothing to ExpressionBase beyond the context constructors; the base of types.
 */
abstract class ExpressionNode extends ExpressionBase
{
    ExpressionNode(CausalExpressionContext context)
    {
        super(context);
    }

    ExpressionNode(ExpressionContext context)
    {
        super(context);
    }
}
