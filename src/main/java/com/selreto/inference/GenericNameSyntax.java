/*
 * Syntax node for a generic name; getToken returns its identifier token, and accept dispatches to
 * visitGenericName.
 */
package com.selreto.inference;

final class GenericNameSyntax extends SeparatorToken
{
	GenericNameSyntax(Context context, SyntaxToken identifier, JoinQuery typeArgumentList)
	{
		super(context);
		this.identifier = identifier;
	}
	
	private SyntaxToken identifier;

	@Override
	public final SyntaxToken getToken() 
	{
		return identifier;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) 
	{
		return visitor.visitGenericName(this);
	}
}
