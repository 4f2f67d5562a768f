package com.selreto.causal;

/**
 * Member access: target, operator token and member name.
 */
final class MemberAccess extends ExpressionBase
{
    final ExpressionBase target;
    final NamedDeclaration member;

    /**
     * The operator token is not kept.
     */
    MemberAccess(CausalExpressionContext kind, ExpressionBase target, Token operatorToken, NamedDeclaration member)
    {
        super(kind);
        this.target = target;
        this.member = member;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
