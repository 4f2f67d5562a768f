/*
 * Expression node referring to a causal identifier. accept forwards any visitor to its overload
 * for this type.
 */
package com.selreto.causal;

final class NodeReferenceExpression extends ExpressionNode {

    NodeReferenceExpression(CausalExpressionContext ctx, ExpressionNode parent, CausalIdentifier identifier) {
        super(ctx);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
