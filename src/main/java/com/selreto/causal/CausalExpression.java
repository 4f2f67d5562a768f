package com.selreto.causal;

/**
 * Base class for causal expressions that accept a visitor.
 *
 */
abstract class CausalExpression extends CausalIdentifier {

    CausalExpression(CausalExpressionContext ctx) {
        // Only the context's source is passed to the base; the context itself is not kept.
        super(ctx.getSource());
    }

    CausalExpression(ExpressionContext ctx) {
        super(ctx.getValue());
    }

    /**
     * A node of no kind (pattern nodes).
     */
    CausalExpression() {
        super(CausalExpressionContext.NONE.getSource());
    }

    public final String describe() {
        CausalExpression _this = this;
        StringBuilder builder = ObjectFormatter.format(_this.getContent());
        return builder.toString();
    }

    public abstract <TResult> TResult accept(ExpressionVisitor<TResult> visitor);
}
