package com.selreto.causal;

/**
 * Abstract class for other expressions.
 *
 */
abstract class ExpressionBase extends CausalExpression {
    /**
     * Context is passed straight to CausalExpression. Each concrete subclass supplies accept.
     */
    ExpressionBase(ExpressionContext context) {
        super(context);
    }

    ExpressionBase(CausalExpressionContext context) {
        super(context);
    }
}
