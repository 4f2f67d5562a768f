/*
 * Syntax node that keeps five of the pieces it is given: a syntax part, a body expression, two
 * identifiers and a trailing primary expression. The parenthesis, colon and bracket tokens are
 * accepted but not stored.
 */
package com.selreto.causal;

final class CompositeExpression extends ValueExpression {
    CompositeExpression(
            ExpressionContext context,
            ExpressionType openParen,
            ExpressionType pars,
            ExpressionSyntax f,
            CausalIdentifier lhs,
            ExpressionType colon,
            ExpressionBase t,
            ExpressionType rbrac,
            CausalIdentifier extra,
            ExpressionType closeParen,
            PrimaryExpression dims) {
        super(context);
        // Parameter f is stored in field lhs and parameter lhs in field first, so the parameter
        // and field names do not line up.
        this.lhs = f;
        this.first = lhs;
        this.body = t;
        this.second = extra;
        this.tail = dims;
    }

    /**
     * Builds a new one-element list around the identifier on each call.
     */
    public final NodeList<ExpressionBase> getFirst() {
        return new NodeList<>(new NodeChain<>(first));
    }

    public final NodeList<ExpressionBase> getSecond() {
        return new NodeList<>(new NodeChain<>(second));
    }

    private CausalIdentifier first;

    final ExpressionSyntax lhs;
    final ExpressionBase body;
    private CausalIdentifier second;
    final PrimaryExpression tail;
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
