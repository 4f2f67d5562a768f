/*
 * Query node holding an inner query node and an expression, both stored as given; accept calls
 * visitConstructorDeclaration.
 */
package com.selreto.inference;

final class ReferenceNode2 extends BaseQueryNode
{

	final BaseQueryNode inner;
	final Expression expression;

	ReferenceNode2(TokenKind kind, BaseQueryNode inner, Expression expression) {
		super(kind);
		this.inner = inner;
		this.expression = expression;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitConstructorDeclaration(this);
	}

}
