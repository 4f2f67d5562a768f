/*
 * Query node over one identifier that also keeps its left and right operand tokens. getQueries
 * wraps that identifier in a single-item NodeChain and NodeList, both built anew on each call, and
 * accept dispatches visitors to this type's overload.
 */
package com.selreto.causal;

final class ParentSetQueryExpression extends CausalExpression {

    Token leftOperand;
    Token rightOperand;
    
    private CausalIdentifier node;
    
    /**
     * Context-only form that leaves both tokens and node null; only the other constructor assigns
     * them.
     */
    ParentSetQueryExpression(CausalExpressionContext ctx) {
        super(ctx);
    }

    /**
     * An array rank specifier: its brackets and, between them, the sizes.
     */
    ParentSetQueryExpression(CausalExpressionContext ctx, Token leftOperand, CausalIdentifier node, Token rightOperand) {
        super(ctx);
        this.leftOperand = leftOperand;
        this.node = node;
        this.rightOperand = rightOperand;
    }
    
    /**
     * With the context-only constructor, node is null and the chain is built around null.
     */
    public final NodeList<ExpressionBase> getQueries()
    {
        return new NodeList<ExpressionBase>(new NodeChain<ExpressionBase>(node));
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
