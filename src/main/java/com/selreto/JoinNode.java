/*
 * Visitable node pairing an indexed head with a tail expression; the separator and marker tokens
 * are dropped, so visitors read only head and tail.
 */
package com.selreto;

final class JoinNode extends Expression {

    final IndexedExpression head;

    final Expression tail;

    JoinNode(NetworkContext context, Token separator, IndexedExpression head, Token markerToken, Expression tail) {
        super(context);

        this.head = head;
        this.tail = tail;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
