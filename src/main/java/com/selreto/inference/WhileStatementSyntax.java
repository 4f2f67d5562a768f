/*
 * Syntax node for a while-style statement that keeps the condition, a primary and a secondary
 * expression, the body statement and a trailing node; accept dispatches to visitWhileStatement.
 */
package com.selreto.inference;

final class WhileStatementSyntax extends ArgNode
{
	WhileStatementSyntax(Context context, SyntaxToken keyword, SyntaxToken openParen, ExpandNode condition, Expression primary, SyntaxToken closeParen, ExpressionNode statement, SyntaxToken separator, Expression secondary, SyntaxToken terminator, ArgNode trailer)
	{
		super(context);
		this.condition = condition;
		this.primary = primary;
		this.statement = statement;
		this.secondary = secondary;
		this.trailer = trailer;
	}

    /**
     * Each call builds a new Cursor over a new SyntaxList made from primary, so separate calls
     * give separate cursors; getSecondaryCursor does the same for secondary.
     */
    public final Cursor<ExpressionNode> getPrimaryCursor()
    {
        return new Cursor<ExpressionNode>(new SyntaxList<ExpressionNode>(primary));
    }

    public final Cursor<ExpressionNode> getSecondaryCursor()
    {
        return new Cursor<ExpressionNode>(new SyntaxList<ExpressionNode>(secondary));
    }

	final ExpandNode condition;
	
	private Expression primary;
	
	final ExpressionNode statement;
	
	private Expression secondary;
	
	final ArgNode trailer;

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitWhileStatement(this);
	}
}
