/*
 * Query node that passes its containing context to the base class and sends visitors to
 * visitParenthesizedExpression.
 */
package com.selreto.inference;

final class DistributionQuery extends ArgNode {

    DistributionQuery(Context containingContext, SyntaxToken op, ExpressionNode arg, SyntaxToken op2) {
        super(containingContext);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
        return (visitor.visitParenthesizedExpression(this));
    }

}
