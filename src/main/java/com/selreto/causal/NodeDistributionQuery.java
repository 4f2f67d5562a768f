/*
 * Query node for a single identifier's distribution. getItems wraps that identifier in a one-link
 * chain and list, building both anew on each call.
 */
package com.selreto.causal;

final class NodeDistributionQuery extends AbstractCausalQuery {

    private CausalIdentifier node;
    
    NodeDistributionQuery(CausalExpressionContext ctx, final Token start, CausalIdentifier node,
                final Token stop) {
        super(ctx);
                
        this.node = node;
    }

    public final NodeList<CausalStateDistribution> getItems()
    {
        // A fresh NodeChain and NodeList are built on every call rather than cached, so repeated
        // calls return distinct lists.
        return new NodeList<CausalStateDistribution>(new NodeChain<CausalStateDistribution>(this.node));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
