/*
 * Abstract statement base; passes its context up to CausalExpression.
 */
package com.selreto.causal;

abstract class Statement extends CausalExpression
{
    Statement(CausalExpressionContext context)
    {
        super(context);
    }
}
