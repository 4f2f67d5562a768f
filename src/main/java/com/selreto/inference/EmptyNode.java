/*
 * Expression node that keeps only its token kind; accept routes it to
 * visitConditionalAccessExpression.
 */
package com.selreto.inference;

final class EmptyNode extends ExpressionNode {

	EmptyNode(TokenKind kind, ExpressionNode left, SyntaxToken separator, ExpressionNode right) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitConditionalAccessExpression(this);
	}

}
