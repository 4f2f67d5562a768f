package com.selreto.causal;

/**
 * Abstract class for other expressions.
 *
 */
abstract class ExpressionBase extends ExpressionNode {
    /**
     * Context is passed straight to ExpressionNode. Each concrete subclass supplies accept.
     */
    ExpressionBase(ExpressionContext context) {
        super(context);
    }
}
