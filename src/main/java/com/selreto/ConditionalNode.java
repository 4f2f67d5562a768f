package com.selreto;

final class ConditionalNode extends Operation {

    final Expression path;

    final Operation value;

    /**
     * Passes the visitor through to its overload for this node type; keeps path and value, not the tokens.
     */
    ConditionalNode(NetworkContext context, Token startToken, Token question, Expression path, Token colon, Operation value) {
        super(context);

        this.path = path;
        this.value = value;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
