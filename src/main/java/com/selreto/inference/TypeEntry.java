/*
 * Pairs a label with a Java class, so a class can sit as a Labeled member of a NamedTypeGroup.
 */
package com.selreto.inference;

final class TypeEntry implements Labeled
{
	public TypeEntry(String name, Class type)
	{
		this.name = name;
		this.type = type;
	}
	
	private String name;
	
	@Override
	public final String getLabel()
	{
		return name;
	}
	
	private Class type;
	
	public final Class getType()
	{
		return type;
	}
}
