/*
 * Expression node that keeps none of its constructor arguments beyond the context, so visitors
 * learn only its type.
 */
package com.selreto;

final class EmptyNode extends Expression {

    EmptyNode(NetworkContext context, Expression parent, Token openToken, Expression index) {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
