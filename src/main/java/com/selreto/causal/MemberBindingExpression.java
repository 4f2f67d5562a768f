package com.selreto.causal;

/**
 * Member binding: the .Name part after the '?' of a conditional access. The evaluator has no
 * conditional access, so it is visited as a default node.
 */
final class MemberBindingExpression extends ExpressionBase
{
    /**
     * Nothing reads the parts, so none is kept.
     */
    MemberBindingExpression(ExpressionContext kind, Token dot, NamedDeclaration name)
    {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitDefault(this);
    }
}
