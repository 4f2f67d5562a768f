package com.selreto.causal;

/**
 * If statement: condition, statement, and the else clause if any.
 */
final class EvidencePropagator extends ValueExpression
{
    final ExpressionBase left;
    final PrimaryExpression right;
    final WrappedUnaryExpression fallback;

    /**
     * The keyword and parenthesis tokens are not kept.
     */
    EvidencePropagator(ExpressionContext kind, Token ifKeyword, Token openParen, ExpressionBase condition, Token closeParen, PrimaryExpression statement, WrappedUnaryExpression elseClause)
    {
        super(kind);
        this.left = condition;
        this.right = statement;
        this.fallback = elseClause;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
