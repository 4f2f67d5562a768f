/*
 * Primary node that keeps only the queried identifier from its arguments. accept dispatches any
 * visitor to the overload for this type.
 */
package com.selreto.causal;

final class DistributionQueryExpression extends PrimaryExpression {

    final CausalIdentifier node;

    DistributionQueryExpression(CausalExpressionContext ctx, final Token lQuery, CausalIdentifier node, final Token rOperand) {
        super(ctx);

        this.node = node;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
