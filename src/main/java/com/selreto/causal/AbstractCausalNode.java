package com.selreto.causal;

/**
 * Abstract base that only forwards the context to ExpressionRef.
 */
abstract class AbstractCausalNode extends ExpressionRef {

    AbstractCausalNode(CausalExpressionContext context) {
        super(context);
    }
}
