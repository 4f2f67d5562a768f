/*
 * Abstract base for query nodes; it only forwards its parse context to CausalExpression.
 */
package com.selreto.causal;

abstract class AbstractCausalQuery extends CausalExpression {

    AbstractCausalQuery(CausalExpressionContext ctx) {
        super(ctx);
    }

}
