/*
 * Expression node that keeps a value expression and its lower and upper bound tokens in final
 * fields, and hands itself to the visitor's overload for this type.
 */
package com.selreto.causal;

final class BetweenExpression extends ExpressionBase {
    final Token lower;
    final ExpressionBase value;
    final Token upper;

    BetweenExpression(CausalExpressionContext causalExpressionContext, Token lower, ExpressionBase value, Token upper)
    {
        super(causalExpressionContext);
        this.lower = lower;
        this.value = value;
        this.upper = upper;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
