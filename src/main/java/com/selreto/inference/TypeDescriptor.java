/*
 * Pairs a name with a Java class, both fixed by the constructor; ProxyTypes builds its registry
 * from these.
 */
package com.selreto.inference;

final class TypeDescriptor
{
	public TypeDescriptor(String name, Class type)
	{
		this.name = name;
		this.type = type;
	}
	
	private String name;
	
	public final String getName()
	{
		return name;
	}
	
	private Class type;
	
	public final Class getType()
	{
		return type;
	}
}
