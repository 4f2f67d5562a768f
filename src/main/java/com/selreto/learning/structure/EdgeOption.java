/*
 * Holds one edge option: the source statistics, an enabled flag and a weight, fixed by the
 * constructor and read back through getters.
 */
package com.selreto.learning.structure;

final class EdgeOption
{
	/**
	 * Constructor
	 */
	public EdgeOption(FamilyStatistics source, boolean isEnabled, double weight) {
		// Null source is not rejected here.
		this.source = source;
		this.enabled = isEnabled;
		this.weight = weight;

	}

	/**
	 * Enabled
	 */
	private boolean enabled;
	public final boolean isEnabled()
	{
		return enabled;
	}
		
	
	/**
	 * Weight.
	 */
	private double weight;
	/**
	 * Get the weight
	 */
	public final double getWeight()
	{
		return weight;
	}

	
	/**
	 * The source statistics
	 */
	private FamilyStatistics source;
	public final FamilyStatistics getSource()
	{
		return source;
	}
	
}
