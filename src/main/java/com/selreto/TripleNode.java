/*
 * Visitable node for three subexpressions. The constructor's head, neither and last arguments
 * become first, second and third, and its two tokens are not stored.
 */
package com.selreto;

final class TripleNode extends Expression {

    final Expression first;

    final Expression second;

    final Expression third;

    TripleNode(NetworkContext context, Expression head, Token separator, Expression neither, Token match, Expression last) {
        super(context);

        this.first = head;
        this.second = neither;
        this.third = last;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
