/*
 * Syntax node storing a leading token, a group node and a reference node as given; accept
 * dispatches it to visitVariableDeclarator.
 */
package com.selreto.inference;

final class JoinNode extends NodeBase
{

	final SyntaxToken left;
	final GroupNode right;
	final ReferenceNode context;

	JoinNode(TokenKind kind, SyntaxToken left, GroupNode right, ReferenceNode context)
	{
		super(kind);
		this.left = left;
		this.right = right;
		this.context = context;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor)
	{
		return visitor.visitVariableDeclarator(this);
	}

}
