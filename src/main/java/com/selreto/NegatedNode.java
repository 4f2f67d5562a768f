package com.selreto;

final class NegatedNode extends Operation {

    final Expression inner;

    /**
     * Dispatches to the visitor overload for negated nodes; keeps the inner expression, not the tokens.
     */
    NegatedNode(NetworkContext context, Token startToken, Token negationToken, Expression inner, Token endToken) {
        super(context);

        this.inner = inner;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
