/*
 * Primary node for a single-token query. accept routes visitors to the overload for this type.
 */
package com.selreto.causal;

final class SimpleCausalExpression extends PrimaryExpression {

    SimpleCausalExpression(CausalExpressionContext ctx, final Token lQuery, final Token so) {
        super(ctx);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
