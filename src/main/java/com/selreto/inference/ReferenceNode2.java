package com.selreto.inference;

/**
 * Query node built from a kind, an inner query and an expression.
 */
final class ReferenceNode2 extends BaseQueryNode
{

	ReferenceNode2(TokenKind kind, BaseQueryNode inner, Expression expression) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitConstructorDeclaration(this);
	}

}
