/*
 * Expression node holding two subexpressions around a middle token; accept hands the node to the
 * visitor overload for its type and returns that result.
 */
package com.selreto;

final class ChoiceNode extends Expression {

    final Expression first;

    final Token middle;

    final Expression last;

    ChoiceNode(NetworkContext context, Expression first, Token middle, Expression last) {
        super(context);

        this.first = first;
        this.middle = middle;
        this.last = last;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
