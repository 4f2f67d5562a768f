package com.selreto.causal;

/**
 * Abstract base that adds nothing to ExpressionBase beyond the context constructor.
 */
abstract class ExpressionNode extends ExpressionBase
{
    ExpressionNode(CausalExpressionContext context)
    {
        super(context);
    }
}
