/*
 * Target node wrapping a source expression; iterate builds a new syntax list and cursor over it on
 * each call, and accept calls visitBracketedArgumentList.
 */
package com.selreto.inference;

final class GroupNode extends AbstractTarget {

	private Expression source;

	GroupNode(TokenKind kind, SyntaxToken left, Expression inner, SyntaxToken token) {
		super(kind);
		this.source = inner;
	}

	public final Cursor<ArgumentSyntax> iterate() {
		return new Cursor<ArgumentSyntax>(new SyntaxList<ArgumentSyntax>(source));
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitBracketedArgumentList(this);
	}

}
