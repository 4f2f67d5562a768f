package com.selreto.causal;

/**
 * Base of expressions that stand for an instance (TimeHolder: this).
 */
abstract class DoubleLookup extends ExpressionBase
{
    DoubleLookup(CausalExpressionContext context)
    {
        super(context);
    }
}
