/*
 * Abstract base for expression nodes, passing the context up to CausalExpression unchanged.
 */
package com.selreto.causal;

abstract class AbstractExpression extends CausalExpression
{
    AbstractExpression(CausalExpressionContext e)
    {
        super(e);
    }
}
