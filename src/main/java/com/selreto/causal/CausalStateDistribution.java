package com.selreto.causal;

/**
 * Argument node built by ExpressionFactory.argument. Visitors reach the argument through the
 * expression field.
 */
final class CausalStateDistribution extends CausalExpression {


    CausalStateDistribution(CausalExpressionContext kind, CausalVisitable nameColon, Token refKindKeyword, ExpressionBase expression){
        super(kind);
        this.expression = expression;
    }

    final ExpressionBase expression;

    @Override
    public final <TResult> TResult accept( ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
