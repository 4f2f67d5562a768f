/*
 * Expression node that pairs a type expression with one identifier. Visitors reach it through the
 * overridable visit(ExpressionSyntax) overload.
 */
package com.selreto.causal;

final class ExpressionSyntax extends CausalExpression
{
    final ExpressionNode type;
    private com.selreto.causal.CausalIdentifier identifier;

    /**
     * Builds a new one-element list around identifier on every call, so callers never share the
     * returned list.
     */
    public final NodeList<SyntaxNode> getDeclarators()
    {
        return new NodeList<SyntaxNode>(new NodeChain<>(identifier));
    }

    /**
     * type is public to the package, while identifier can only be reached through getDeclarators.
     */
    ExpressionSyntax(CausalExpressionContext context, ExpressionNode expression, com.selreto.causal.CausalIdentifier identifier)
    {
        super(context);
        
        this.type = expression;
        this.identifier = identifier;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
