/*
 * A labeled group that indexes its members by their own labels when constructed; if two members
 * share a label, the later one in the list replaces the earlier.
 */
package com.selreto.inference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NamedTypeGroup implements Labeled
{
	public NamedTypeGroup(String name, List<Labeled> members)
	{
		this.name = name;
		this.members = new HashMap<String, Labeled>();
		for (Labeled ti : members)
		{
			this.members.put(ti.getLabel(), ti);
		}
	}
	
	private String name;
	
	@Override
	public final String getLabel()
	{
		return name;
	}
	
	private Map<String, Labeled> members;
	
	public final Map<String, Labeled> getMembers()
	{
		return members;
	}
}
