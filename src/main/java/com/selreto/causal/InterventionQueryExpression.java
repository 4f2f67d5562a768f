/*
 * Primary node for an intervention query. accept routes any ExpressionVisitor to its visit
 * overload for this type, returning whatever that visitor produces.
 */
package com.selreto.causal;

final class InterventionQueryExpression extends PrimaryExpression {

    InterventionQueryExpression(CausalExpressionContext ctx, final Token interventionQueryToken, final Token lParen, ExpressionBase expr, final Token rParen, PrimaryExpression primary) {
        super(ctx);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
    
}
