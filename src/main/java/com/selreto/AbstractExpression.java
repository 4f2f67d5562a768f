package com.selreto;

/**
 * An abstract "marker" class to group together expressions that generally do not take
 * other ExpressionNode objects as parameters.
 */
abstract class AbstractExpression extends ExpressionNode {
    
    /**
     * Only forwards the node type to ExpressionNode; this class adds no state of its own.
     */
    AbstractExpression(NetworkContext _type) {
        super(_type);
    }
}
