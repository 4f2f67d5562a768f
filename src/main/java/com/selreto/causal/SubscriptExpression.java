/*
 * Expression node that keeps an inner expression and a bound token in final fields, and hands
 * itself to the visitor's overload for this type.
 */
package com.selreto.causal;

final class SubscriptExpression extends ExpressionBase {
    final ExpressionBase expression;
    final Token bound;

    SubscriptExpression(CausalExpressionContext causalExpressionContext, ExpressionBase expression, Token bound) {
        super(causalExpressionContext);
        this.expression = expression;
        this.bound = bound;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
