package com.selreto.causal;

final class SyntaxNode extends CausalExpression
{
    final Token identifier;
    final NodeDistributionQuery argumentList;

    @SuppressWarnings("WeakerAccess")
    final WrappedStatement initializer;

    /**
     * The identifier, argument list and initializer are fixed at construction. This class does
     * not reject null for any of them.
     */
    SyntaxNode(CausalExpressionContext context, Token token, NodeDistributionQuery query, WrappedStatement statement)
    {
        super(context);

        this.identifier = token;
        this.argumentList = query;
        this.initializer = statement;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
