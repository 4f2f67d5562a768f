/*
 * Expression node for a projection; its constructor passes only the context to the base, and
 * accepting a visitor calls the overload for this type.
 */
package com.selreto.causal;

final class ProjectionExpression extends ExpressionNode {

        ProjectionExpression(CausalExpressionContext causalExpressionContext, ExpressionNode context, Token identifier)
        {
                super(causalExpressionContext);
        }

        @Override
        public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
        {
                return visitor.visit(this);
        }
}
