package com.selreto.causal;

/**
 * Labeled statement: a label, its colon and the statement it names. The evaluator runs no labeled
 * statements, so it is visited as a default node.
 */
final class LabeledStatement extends PrimaryExpression
{
    /**
     * Nothing reads the parts, so none is kept.
     */
    LabeledStatement(ExpressionContext kind, Token label, Token colon, PrimaryExpression statement)
    {
        super(ObjectFormatter.toKind(kind.getValue()));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitDefault(this);
    }
}
