/*
 * Syntax node for a plain identifier name; getToken returns the identifier, and accept dispatches
 * to visitIdentifierName.
 */
package com.selreto.inference;

final class IdentifierNameSyntax extends SeparatorToken
{
	IdentifierNameSyntax(Context context, SyntaxToken identifier)
	{
		super(context);
		this.identifier = identifier;
	}
	
	final SyntaxToken identifier;

	@Override
	public final SyntaxToken getToken() 
	{
		return identifier;
	}

	@Override
	public final <TResult> TResult accept(SyntaxVisitor<TResult> visitor) {
		return visitor.visitIdentifierName(this);
	}
}
