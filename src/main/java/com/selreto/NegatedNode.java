package com.selreto;

final class NegatedNode extends Operation {

    /**
     * Dispatches to the visitor overload for negated nodes; adds no fields.
     */
    NegatedNode(NetworkContext context, Token startToken, Token negationToken, Expression inner, Token endToken) {
        super(context);

    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
