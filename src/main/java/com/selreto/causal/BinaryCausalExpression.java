/*
 * Expression node holding two operand subtrees, with visitors reaching it through accept. The
 * operator is not stored separately but read from the node's kind.
 */
package com.selreto.causal;

final class BinaryCausalExpression extends ExpressionBase {

    final ExpressionBase first;
    final ExpressionBase second;

    /**
     * The operator token is accepted but not kept; the kind carried by ctx identifies the
     * operator.
     */
    BinaryCausalExpression(CausalExpressionContext ctx, ExpressionBase first, final Token token, ExpressionBase second) {
        super(ctx);
        
        this.first = first;
        this.second = second;
    }

    /**
     * The operator is the node's own kind (ADD_EXPRESSION, EQUALS_EXPRESSION ...).
     */
    final CausalExpressionContext getOperator() {
        return getKind();
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
