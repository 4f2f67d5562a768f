/*
 * Primary node built from a query token, an inner expression and its delimiting tokens. accept
 * dispatches to the visitor's overload for this type.
 */
package com.selreto.causal;

final class ParameterizedCausalExpression extends PrimaryExpression {

    ParameterizedCausalExpression(CausalExpressionContext ctx, final Token lQuery, final Token lOperand, ExpressionBase expr, final Token rOperand) {
        super(ctx);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
    
}
