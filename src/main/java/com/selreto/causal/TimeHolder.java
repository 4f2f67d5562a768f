/*
 * Node whose accept reaches the final visit(TimeHolder), so visitors can handle it only through
 * visitDefault.
 */
package com.selreto.causal;

final class TimeHolder extends DoubleLookup
{
    TimeHolder(CausalExpressionContext context, @SuppressWarnings("UnusedParameters") Token token)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
