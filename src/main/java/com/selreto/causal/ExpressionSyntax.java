package com.selreto.causal;

final class ExpressionSyntax extends CausalExpression
{
    final ExpressionNode reference;
    private com.selreto.causal.CausalIdentifier identifier;

    /**
     * Builds a new single-element list around the identifier on every call, so each caller gets
     * its own list.
     */
    public final NodeList<SyntaxNode> getHeads()
    {
        return new NodeList<SyntaxNode>(new NodeChain<>(identifier));
    }

    /**
     * reference is public to the package, while identifier can only be reached through getHeads.
     */
    ExpressionSyntax(CausalExpressionContext context, ExpressionNode expression, com.selreto.causal.CausalIdentifier identifier)
    {
        super(context);
        
        this.reference = expression;
        this.identifier = identifier;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
