package com.selreto.causal;

import com.selreto.inference.CausalEffectKind;

/**
 * Identification options for calculating the identifiability of causal effects using the disjunctive cause criterion.
 * This algorithm does not currently support unobserved variables.
 */
public final class DisjunctiveCauseCriterionOptions implements IdentificationOptions {
  
    @Override
    public final CausalEffectKind getCausalEffectKind() {
      return causalEffectKind;
    }
  
    @Override
    public final void setCausalEffectKind(CausalEffectKind value) {
      if (causalEffectKind == value) {
        return;
      }
	  
      causalEffectKind = value;
    }
  
    /**
     * TOTAL is the only kind DisjunctiveCauseCriterion.identify accepts.
     */
    private CausalEffectKind causalEffectKind = CausalEffectKind.TOTAL;	
	
	/** 
	 * The variables encoded in the disjunction of their causes (CC(X;W;Y)) that enforce ignorable treatment assignment. 
	 */
	public final DisjunctiveCauseSet getCausesOfTreatmentsOrOutcomes() {
		return causesOfTreatmentsOrOutcomes;
	}
	
	/** 
	 * Sets the variables encoded in the disjunction of their causes (CC(X;W;Y))  that enforce ignorable treatment assignment. 
	 */
	public final void setCausesOfTreatmentsOrOutcomes(DisjunctiveCauseSet value) {
		if(value == null) { 
			throw new NullPointerException("value"); 
		}
		causesOfTreatmentsOrOutcomes = value;
	}
	
	/**
	 * Never null, since the setter rejects null. Left empty, identify returns a single empty
	 * adjustment set.
	 */
	private DisjunctiveCauseSet causesOfTreatmentsOrOutcomes = new DisjunctiveCauseSet();
}
