package com.selreto;

import java.util.Objects;

/**
 * A distribution expression that generates a table, or a CLGaussian, for a node.
 */
public final class TableExpression implements DistributionExpression {

    private final String text;

    private Node node;

    /**
     * @param text the text of the expression.
     */
    public TableExpression(String text) {
        this.text = text;
    }

    @Override
    public final String getText() {
        return text;
    }

    /**
     * Sets the node the expression is set on, or null.
     */
    final void setNode(Node value) {
        node = value;
    }

    @Override
    public final TableExpression copy() {
        return new TableExpression(text);
    }

    /**
     * Table expressions are equal when their texts are.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof TableExpression && Objects.equals(text, ((TableExpression) obj).text);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(text);
    }
}
