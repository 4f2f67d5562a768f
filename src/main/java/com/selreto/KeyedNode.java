/*
 * Operation node that stores only a key expression; the start and end tokens around it are not
 * kept.
 */
package com.selreto;

final class KeyedNode extends Operation {

    final Expression2 key;

    KeyedNode(NetworkContext context, Token startToken, Expression2 key, Token endToken) {
        super(context);

        this.key = key;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
