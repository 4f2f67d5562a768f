package com.selreto;

/**
 * Generates distributions from distribution expressions.
 */
final class DistributionUtil2 {

    private DistributionUtil2() {
    }

    /**
     * Generates the node's distribution for the key and kind from a table expression.
     *
     * @throws UnsupportedOperationException always, until the expression language is in the build.
     */
    static Distribution fromExpression(Network network, Node node, NodeDistributionKey key, NodeDistributionKind kind, TableExpression expression) {
        throw new UnsupportedOperationException("Distribution expressions need the expression language, which is not yet in the build.");
    }
}
