/*
 * Syntax node for a parameter that keeps its type expression, default value and default clause;
 * accept dispatches to the visitor's visitParameter.
 */
package com.selreto.inference;

final class ParameterSyntax extends ArgNode
{
	ParameterSyntax(Context context, SyntaxToken modifiers, SyntaxToken keyword, ExpressionNode type, SyntaxToken identifier, ArgNode defaultValue, KeyedNode defaultClause)
	{
		super(context);
		this.type = type;
		this.defaultValue = defaultValue;
		this.defaultClause = defaultClause;
	}
	
	final ExpressionNode type;
	
	final ArgNode defaultValue;
	
	final KeyedNode defaultClause;

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitParameter(this);
	}
}
