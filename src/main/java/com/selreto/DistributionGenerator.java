package com.selreto;

import com.selreto.causal.ExpressionEngine;

/**
 * Generates distributions from distribution expressions.
 */
final class DistributionGenerator {

    private DistributionGenerator() {
    }

    /**
     * Generates the node's distribution for the key and kind from a table expression: a table over
     * the contexts the key and kind give, each value the number the expression returns for its
     * states.
     *
     * @throws UnsupportedOperationException when the distribution is a CLGaussian.
     * @throws ExpressionException when the expression fails or returns anything but a number.
     */
    static Distribution fromExpression(Network network, Node node, NodeDistributionKey key, NodeDistributionKind kind, TableExpression expression) {
        Distribution distribution = node.newDistribution(key, kind);
        if (distribution instanceof CLGaussian) {
            throw new UnsupportedOperationException("Table expressions cannot generate a CLGaussian.");
        }
        ExpressionEngine.fillTable(network, (Table) distribution, expression.getText());
        return distribution;
    }
}
