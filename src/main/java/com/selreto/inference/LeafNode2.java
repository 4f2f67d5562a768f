/*
 * Argument node that keeps only its token kind; accept calls the visitor's visitAttribute.
 */
package com.selreto.inference;

final class LeafNode2 extends ArgNode {

	LeafNode2(TokenKind kind, SyntaxToken token1, SyntaxToken token2) {
		super(kind);
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitAttribute(this);
	}

}
