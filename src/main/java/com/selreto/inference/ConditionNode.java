/*
 * Expression node holding a condition, a separator token and a fallback expression, all stored as
 * given; accept routes it to the visitor's visitLocalDeclaration.
 */
package com.selreto.inference;

final class ConditionNode extends ExpressionNode {

	final ExpressionNode condition;
	final SyntaxToken separator;
	final ExpressionNode fallback;

	ConditionNode(TokenKind kind, ExpressionNode condition, SyntaxToken separator, ExpressionNode fallback) {
		super(kind);
		this.condition = condition;
		this.separator = separator;
		this.fallback = fallback;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitLocalDeclaration(this);
	}

}
