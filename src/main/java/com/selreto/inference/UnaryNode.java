/*
 * Argument node that keeps only its token kind; accept dispatches it to the visitor's
 * visitForStatement.
 */
package com.selreto.inference;

final class UnaryNode extends ArgNode
{

	UnaryNode(TokenKind kind, SyntaxToken token1, SyntaxToken token2, ExpressionNode expressionNode,
			SyntaxToken token3) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitForStatement(this);
	}
	

}
