/*
 * Expression node for an alias; accepting a visitor calls the visitor's overload for this type, so
 * the visitor picks the alias handling by overload resolution.
 */
package com.selreto.causal;

final class AliasExpression extends AbstractCausalNode {

    AliasExpression(CausalExpressionContext causalExpressionContext, AbstractCausalNode node, Token name, NamedDeclaration collector) {
        super(causalExpressionContext);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }

}
