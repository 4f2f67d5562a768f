/*
 * Expression node built from a token kind that sends visitors to visitThisExpression.
 */
package com.selreto.inference;

final class LeafQuery extends ExpressionNode {

    LeafQuery(TokenKind containingContext, SyntaxToken operandToken) {
        super(containingContext);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
        return (visitor.visitThisExpression(this));
    }
}
