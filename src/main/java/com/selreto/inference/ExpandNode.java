/*
 * Syntax node keeping a source query node and a key expression; iterate wraps the key in a new
 * syntax list and cursor on each call, and accept calls visitVariableDeclaration.
 */
package com.selreto.inference;

final class ExpandNode extends NodeBase
{

	ExpandNode(TokenKind left,BaseQueryNode inner, Expression expression)
	{
		super(left);
		this.source = inner;
		this.key = expression;
	}

	final BaseQueryNode source;
	private Expression key;

	public final Cursor<JoinNode> iterate()
	{
		return new Cursor<JoinNode>(new SyntaxList<JoinNode>(key));
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitVariableDeclaration(this);
	}

}
