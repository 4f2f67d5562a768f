/*
 * Mutable pair of public fields that methods use to pass two values in and out.
 */
package com.selreto.data.sampling;

final class ValuePair<T1, T2>
{
	public T1 first;
	public T2 second;
	
	public ValuePair(T1 first, T2 second)
	{
		this.first = first;
		this.second = second;
	}
}
