/*
 * Expression node pairing a query node on the left with an expression on the right; visitors reach
 * it through visitLambdaExpression.
 */
package com.selreto.inference;

final class ChoiceNode extends ExpressionNode
{

	final BaseQueryNode left;
	final ExpressionNode right;

	ChoiceNode(TokenKind kind, SyntaxToken first, BaseQueryNode left, SyntaxToken comma, ExpressionNode right)
	{
		super(kind);
		this.left = left;
		this.right = right;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitLambdaExpression(this);
	}

}
