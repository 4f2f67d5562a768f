/*
 * Node wrapping one inner expression between two tokens and keeping only the expression; accept
 * calls visitCaseSwitchLabel.
 */
package com.selreto.inference;

final class WrapperNode extends WrapNode {

	final ExpressionNode inner;

	WrapperNode(TokenKind kind, SyntaxToken token1, ExpressionNode inner, SyntaxToken token2) {
		super(kind);
		this.inner = inner;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitCaseSwitchLabel(this);
	}

}
