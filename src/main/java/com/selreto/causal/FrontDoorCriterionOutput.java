package com.selreto.causal;

import java.util.Collections;
import java.util.List;

/**
* Output for front-door criterion.
*/
public final class FrontDoorCriterionOutput implements IdentificationOutput
{
	private List<FrontDoorSet> sets;

	/** Internal constructor */
	FrontDoorCriterionOutput(List<FrontDoorSet> sets)
	{
		// The list is wrapped, not copied, so later changes to the passed list show through this
		// read-only view.
		this.sets = Collections.unmodifiableList(sets);
	}

	/** 
	 * Front-door node sets.
	 */
	public final List<FrontDoorSet> getSets()
	{
		return sets;
	}
}
