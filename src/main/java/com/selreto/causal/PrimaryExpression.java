/*
 * Abstract base for primary expression nodes, passing the context up unchanged.
 */
package com.selreto.causal;

abstract class PrimaryExpression extends CausalExpression
{
    PrimaryExpression(CausalExpressionContext e)
    {
        super(e);
    }
}
