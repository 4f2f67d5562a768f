/*
 * Expression node holding head and tail expressions joined by a separator token; accept dispatches
 * it to visitBinaryExpression.
 */
package com.selreto.inference;

final class SequenceNode extends ExpressionNode {

	final ExpressionNode head, tail;

	SequenceNode(TokenKind kind, ExpressionNode head, SyntaxToken separator, ExpressionNode tail) {
		super(kind);

		this.head = head;
		this.tail = tail;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitBinaryExpression(this);
	}

}
