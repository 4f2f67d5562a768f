/*
 * Mutable single-value box that lets a method return an extra result through a parameter.
 */
package com.selreto.data.sampling;

final class ValueHolder<T1 >
{
	public T1 value;
	
	public ValueHolder(T1 value)
	{
		this.value = value;
	}
}
