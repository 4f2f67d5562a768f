/*
 * Node holding a condition subtree, the variable token from the parse and an alternative subtree.
 * Unlike several sibling nodes, it keeps that token, and visitors reach it through accept.
 */
package com.selreto.causal;

final class ConditionalCausalExpression extends ExpressionBase {
    
    final ExpressionBase condition;
    final Token variable;
    final ExpressionBase alternative;
    
    ConditionalCausalExpression(CausalExpressionContext ctx,
            ExpressionBase condition, Token lVariable, ExpressionBase alternative) {
        super(ctx);
        
        this.condition = condition;
        this.variable = lVariable;
        this.alternative = alternative;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
    
}
