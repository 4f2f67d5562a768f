/*
 * Node pairing a guard expression with the result expression it selects. Its two tokens are not
 * kept, and accept dispatches any visitor to this type's overload.
 */
package com.selreto.causal;

final class ChoiceCausalExpression extends ExpressionBase {

    final ExpressionNode guard;
    final ExpressionBase result;

    ChoiceCausalExpression(CausalExpressionContext ctx, final Token token, ExpressionNode guard, final Token token1, ExpressionBase result) {
        super(ctx);

        this.guard = guard;
        this.result = result;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
    
}
