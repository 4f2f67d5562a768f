/*
 * Syntax node holding one operand expression and the token type that follows it; accept hands the
 * node to the visitor overload for this type.
 */
package com.selreto.causal;

/**
 * Expression followed by a trailing token.
 *
 */
final class BinaryWithTail extends ValueExpression
{
    BinaryWithTail(ExpressionContext context, ExpressionBase t, ExpressionType keyword)
    {
        super(context);
        this.operand = t;
        this.extra = keyword;
    }

    final ExpressionBase operand;

    private ExpressionType extra;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
