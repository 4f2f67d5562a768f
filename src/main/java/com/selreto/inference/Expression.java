/*
 * Abstract base holding a fixed count; isSingle is true exactly when that count is 1.
 */
package com.selreto.inference;

abstract class Expression
{
	protected Expression(int count)
	{
		this.count=count;
	}

	public final int getCount() 
	{
		return count;
	}
	private final int count;

	public final boolean isSingle()
	{
		return count==1;
	}
}
