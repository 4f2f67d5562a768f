/*
 * Statement node with no content; the value token is not stored, and accept calls the visitor's
 * EmptyStatement overload.
 */
package com.selreto.causal;

final class EmptyStatement extends Statement
{
    EmptyStatement(CausalExpressionContext e, Token value)
    {
        super(e);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
