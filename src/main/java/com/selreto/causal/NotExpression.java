/*
 * Expression node that keeps one operand token in a final field and hands itself to the visitor's
 * overload for this type.
 */
package com.selreto.causal;

final class NotExpression extends ExpressionNode {
    final Token operand;

    NotExpression(CausalExpressionContext causalExpressionContext, Token operand) {
        super(causalExpressionContext);
        this.operand = operand;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
