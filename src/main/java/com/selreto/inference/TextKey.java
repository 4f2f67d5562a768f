/*
 * Labeled item that returns the text given at construction.
 */
package com.selreto.inference;

final class TextKey implements Labeled
{
	public TextKey(String text)
	{
		this.text = text;
	}

	private String text;
	public final String getText()
	{
		return text;	
	}
}
