/*
 * Bracket-pair syntax node that discards both bracket tokens, keeps only its context and
 * dispatches to its visitor overload.
 */
package com.selreto.causal;

final class DualDeclaration extends MessageCache
{
    DualDeclaration(ExpressionContext context, ExpressionType openBrac, ExpressionType closeBrac)
    {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
