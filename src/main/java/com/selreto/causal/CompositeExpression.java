package com.selreto.causal;

final class CompositeExpression extends ValueExpression {
    CompositeExpression(
            ExpressionContext context,
            ExpressionType openParen,
            ExpressionType pars,
            ExpressionHead f,
            CausalIdentifier lhs,
            ExpressionType colon,
            ExpressionBase t,
            ExpressionType rbrac,
            CausalIdentifier extra,
            ExpressionType closeParen,
            ValueExpression dims) {
        // Parameter names do not match the fields: f becomes lhs, lhs becomes first, t becomes
        // body, extra becomes second and dims becomes tail. The bracket, colon and paren tokens
        // are dropped.
        super(context);
        this.lhs = f;
        this.first = lhs;
        this.body = t;
        this.second = extra;
        this.tail = dims;
    }

    public final ExpressionList<ExpressionBase> getFirst() {
        // A new list wrapping first is built on every call.
        return new ExpressionList<>(new ExpressionRefWrapper<>(first));
    }

    public final ExpressionList<ExpressionBase> getSecond() {
        return new ExpressionList<>(new ExpressionRefWrapper<>(second));
    }

    private CausalIdentifier first;

    final ExpressionHead lhs;
    final ExpressionBase body;
    private CausalIdentifier second;
    final ValueExpression tail;
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
