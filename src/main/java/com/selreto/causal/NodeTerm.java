/*
 * Query node wrapping a single identifier; getItems presents it as a one-node list, and accept
 * dispatches to the visitor.
 */
package com.selreto.causal;

final class NodeTerm extends AbstractCausalQuery
{
    private CausalIdentifier node;

    NodeTerm(CausalExpressionContext e, Token operator, CausalIdentifier node, Token value)
    {
        super(e);
        this.node = node;
    }


    public final NodeList<CausalStateDistribution> getItems()
    {
        // A new one-entry chain is built on each call, so size() is (1+1)>>1 = 1 and get(0)
        // returns the node.
        NodeChain<CausalIdentifier> chain = new NodeChain<>(node);
        return new NodeList<>(chain);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
