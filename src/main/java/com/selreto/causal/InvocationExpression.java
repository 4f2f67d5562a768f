/*
 * Keeps an invoked expression with its argument list as one node and passes itself to the
 * visitor's matching overload.
 */
package com.selreto.causal;

/**
 * Invocation: the invoked expression and its argument list.
 */
final class InvocationExpression extends ExpressionBase
{
    final ExpressionBase target;
    final NodeTerm arguments;

    InvocationExpression(CausalExpressionContext kind, ExpressionBase target, NodeTerm arguments)
    {
        super(kind);
        this.target = target;
        this.arguments = arguments;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        // Double dispatch selects visit(InvocationExpression) by this node's static type.
        return visitor.visit(this);
    }
}
