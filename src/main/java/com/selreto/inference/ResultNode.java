/*
 * Argument node that keeps its token kind and target expression only; accept dispatches it to
 * visitBlock.
 */
package com.selreto.inference;

final class ResultNode extends ArgNode {

	final Expression target;

	ResultNode(TokenKind kind, SyntaxToken argument, Expression expression, SyntaxToken token) {
		super(kind);
		this.target = expression;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitBlock(this);
	}

}
