/*
 * Anything that can hand back one syntax token through getToken.
 */
package com.selreto.inference;

interface TokenSource
{
	SyntaxToken getToken();
}
