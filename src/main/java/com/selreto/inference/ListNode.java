/*
 * Node keeping its two bracketing tokens and an inner expression; getChildren wraps that
 * expression in a new syntax list and cursor on each call, and accept calls visitCastExpression.
 */
package com.selreto.inference;

final class ListNode extends NodeBase {

	public ListNode(TokenKind left, SyntaxToken first, Expression fields, SyntaxToken second) {
		super(left);
		this.owner = fields;
		this.first = first;
		this.second = second;
	}

	SyntaxToken first, second;

	private Expression owner;

	public final Cursor<ExpressionNode> getChildren() {
		return new Cursor<ExpressionNode>(new SyntaxList<ExpressionNode>(owner));
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitCastExpression(this);
	}

}
