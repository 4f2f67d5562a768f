package com.selreto.causal;

import java.util.Collections;
import java.util.List;

/**
 * Represents the output of calculating identifiability of a causal effect based upon the disjunctive cause criterion.
 * 
 * This algorithm does not currently support unobserved variables.
 */
public final class DisjunctiveCauseCriterionOutput implements IdentificationOutput {
	
	/**
	 * The list is wrapped read-only, but the view still shows later changes made to the passed
	 * list.
	 */
	DisjunctiveCauseCriterionOutput(List<AdjustmentSet> sets) {
		this.sets = Collections.unmodifiableList(sets);
	}
	
	public final List<AdjustmentSet> getSets() {
			return sets;
	}
	
	private List<AdjustmentSet> sets;
}
