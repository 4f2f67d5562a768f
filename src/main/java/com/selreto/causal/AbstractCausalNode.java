package com.selreto.causal;

/**
 * Abstract base that only forwards the context to ExpressionNode.
 */
abstract class AbstractCausalNode extends ExpressionNode {

    AbstractCausalNode(CausalExpressionContext context) {
        super(context);
    }
}
