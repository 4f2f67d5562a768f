/*
 * Expression node holding three sub-expressions, inner, head and tail, with two separator tokens
 * between them; accept dispatches it to visitElseClause.
 */
package com.selreto.inference;

final class TripleNode extends ExpressionNode {

	final ExpressionNode inner, head, tail;

	TripleNode(TokenKind kind, ExpressionNode inner, SyntaxToken firstSeparator, ExpressionNode head,
			SyntaxToken secondSeparator, ExpressionNode tail) {
		super(kind);

		this.inner = inner;
		this.head = head;
		this.tail = tail;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitElseClause(this);
	}

}
