/*
 * Syntax node pairing an expression with its terminating semicolon token; accept dispatches to the
 * visitor's visitExpressionStatement.
 */
package com.selreto.inference;

final class ExpressionStatementSyntax extends ArgNode
{
	ExpressionStatementSyntax(Context context, ExpressionNode expression, SyntaxToken semicolon)
	{
		super(context);
		this.expression = expression;
		this.semicolon = semicolon;
	}
	
	final ExpressionNode expression;
	
	private SyntaxToken semicolon;

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitExpressionStatement(this);
	}
}
