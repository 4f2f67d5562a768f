package com.selreto;

final class ConditionalNode extends Operation {

    /**
     * Passes the visitor through to its overload for this node type.
     */
    ConditionalNode(NetworkContext context, Token startToken, Token question, Expression path, Token colon, Operation value) {
        super(context);

    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
