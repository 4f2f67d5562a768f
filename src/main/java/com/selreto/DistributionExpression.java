package com.selreto;

/**
 * An expression that a node's distribution is generated from.
 *
 * @see NodeDistributionExpressions
 */
public interface DistributionExpression extends Expression {
}
