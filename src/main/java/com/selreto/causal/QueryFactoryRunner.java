/*
 * Expression node whose accept hands itself to the given visitor and returns that visitor's
 * result.
 */
package com.selreto.causal;

final class QueryFactoryRunner extends CausalExpression {

    QueryFactoryRunner(CausalExpressionContext context, IdentifierName methodName, Token open) {
        super(context);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        // Java picks the visit overload at compile time from this class's static type.
        return visitor.visit(this);
    }
}
