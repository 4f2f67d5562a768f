/*
 * Node wrapping one operand subtree between two tokens, which are not kept. accept dispatches to
 * the visitor's matching overload.
 */
package com.selreto.causal;

final class UnaryCausalExpression extends AbstractExpression {

    final ExpressionBase operand;

    UnaryCausalExpression(CausalExpressionContext ctx, final Token token, ExpressionBase operand, final Token token1) {
        super(ctx);
        this.operand = operand;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
