package com.selreto.causal;

final class SyntaxNode extends CausalExpression
{
    final Token token;
    final NodeDistributionQuery query;

    @SuppressWarnings("WeakerAccess")
    final WrappedStatement statement;

    /**
     * The token, query and statement are fixed at construction. This class does not reject null
     * for any of them.
     */
    SyntaxNode(CausalExpressionContext context, Token token, NodeDistributionQuery query, WrappedStatement statement)
    {
        super(context);

        this.token = token;
        this.query = query;
        this.statement = statement;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
