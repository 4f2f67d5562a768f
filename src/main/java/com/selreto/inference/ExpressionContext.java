package com.selreto.inference;

import com.selreto.Node;

import java.util.Objects;

/**
 * Key of a loopy belief message: the node at the other end of a link and the link's temporal
 * order.
 */
final class ExpressionContext {

    private final Node node;
    private final int order;

    ExpressionContext(Node node, int order) {
        this.node = node;
        this.order = order;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExpressionContext)) {
            return false;
        }
        ExpressionContext other = (ExpressionContext) obj;
        return node == other.node && order == other.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, order);
    }
}
