/*
 * Query node built from a token kind; it sends visitors to their visitTypeArgumentList callback.
 */
package com.selreto.inference;

final class JoinQuery extends NodeBase {
    JoinQuery(TokenKind containingContext, SyntaxToken operandToken, Expression arg, SyntaxToken noNamesToken) {
        super(containingContext);
    }

    @Override
    public final <TResult> TResult accept(SyntaxVisitor<TResult> v) {
        return (v.visitTypeArgumentList(this));
    }

}
