package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/**
* Used to configure the options for validating sets of nodes as a proposed adjustment for a causal query using the disjunctive cause criterion. 
*/
public final class DisjunctiveCauseValidationOptions implements ValidationOptions {
	private AdjustmentSet adjustmentSet;
	/**
	 * The effect kind defaults to TOTAL. DisjunctiveCauseInference copies the query's kind onto it
	 * before validating.
	 */
	private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;
	
    /**
     * A null adjustment set is not rejected here.
     */
    public DisjunctiveCauseValidationOptions(AdjustmentSet adjustmentSet) {
		this.adjustmentSet = adjustmentSet;
	}
    
	/**
	* Gets the set of nodes to validate as the adjustment set.
	*/
    public final AdjustmentSet getAdjustmentSet() {
		return adjustmentSet;
	}



	/**
	* Gets the algorithmic mode to calculate total or direct effects.
	*/
	@Override
	public final CausalEffectKind getCausalEffectKind()  { 
		return causalEffectKind;
	}
	public final void setCausalEffectKind(final CausalEffectKind value)  { 
		if (this.causalEffectKind == value) {
			return;
		}
		this.causalEffectKind = value;
	}
}
