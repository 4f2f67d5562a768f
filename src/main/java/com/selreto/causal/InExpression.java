/*
 * Expression node that keeps a target token and an expression of values in final fields, and hands
 * itself to the visitor's overload for this type.
 */
package com.selreto.causal;

final class InExpression extends ExpressionBase {

    final Token target;
    final ExpressionBase values;

    InExpression(CausalExpressionContext causalExpressionContext, Token target, ExpressionBase values) {
        super(causalExpressionContext);
        this.target = target;
        this.values = values;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
