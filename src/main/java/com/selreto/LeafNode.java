/*
 * Operation node with no fields of its own; both constructor tokens are discarded.
 */
package com.selreto;

final class LeafNode extends Operation {

    LeafNode(NetworkContext context, Token startToken, Token remainingToken) {
        super(context);

    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
