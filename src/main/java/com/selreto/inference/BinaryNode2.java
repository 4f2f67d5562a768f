/*
 * Syntax node whose only state is its token kind; accept hands the node to the visitor's
 * visitTypeParameterList.
 */
package com.selreto.inference;

final class BinaryNode2 extends ArgNode {

	BinaryNode2(TokenKind kind, SyntaxToken token1, SyntaxToken token2, ExpressionNode expressionNode,
			SyntaxToken token3, ArgNode argNode) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitTypeParameterList(this);
	}

}
