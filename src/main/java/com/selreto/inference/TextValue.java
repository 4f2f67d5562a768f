/*
 * Labeled item whose getText returns the text passed to its constructor.
 */
package com.selreto.inference;

final class TextValue implements Labeled
{

	public TextValue(String text, Labeled value)
	{
		this.text = text;
	}

	private String text;
	public final String getText()
	{
		return text;	
	}	
	
}
