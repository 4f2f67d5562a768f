package com.selreto.causal;

/**
* Used to configure the options for running causal inference queries using the disjunctive cause algorithms.
*/
public final class DisjunctiveCauseQueryOptions extends CausalQueryOptionsBase {
	private AdjustmentSet adjustmentSet;
	private DisjunctiveCauseSet causesOfTreatmentsOrOutcomes;


    /**
     * Initializes a new instance of the DisjunctiveCauseQueryOptions class.
     */
    public DisjunctiveCauseQueryOptions() {
    }

    /**
     * Initializes a new instance of the DisjunctiveCauseQueryOptions class.
     */
    public DisjunctiveCauseQueryOptions(DisjunctiveCauseSet causesOfTreatmentsOrOutcomes, AdjustmentSet adjustmentSet) {
    	// Both arguments are required here, even though the setters accept null. Use the
    	// no-argument constructor to leave the adjustment set null and have it inferred.
    	if (causesOfTreatmentsOrOutcomes == null) {
    		throw new NullPointerException("causesOfTreatmentsOrOutcomes");
    	}
    	
    	if (adjustmentSet == null) {
    		throw new NullPointerException("adjustmentSet");
    	}
    	
    	this.setAdjustmentSet(adjustmentSet);
    	this.setCausesOfTreatmentsOrOutcomes(causesOfTreatmentsOrOutcomes);
    }

	/**
	* Gets or sets the set of causes of the given treatments or outcomes of interest.
	*/
	public final DisjunctiveCauseSet getCausesOfTreatmentsOrOutcomes()  { 
		return causesOfTreatmentsOrOutcomes;
	}
	/**
	 * This always raises a change notification, even for an unchanged value. A null value makes
	 * DisjunctiveCauseInference throw once a distribution needs adjustment.
	 */
	public final void setCausesOfTreatmentsOrOutcomes(final DisjunctiveCauseSet value)  { 
		causesOfTreatmentsOrOutcomes = value;
		raisePropertyChanged("CausesOfTreatmentsOrOutcomes");
	}


	/**
	* Optionally gets or sets the adjustment set to use for calculating the causal effects. If set to null the adjustment set will be inferred automatically.
	*/
    public final AdjustmentSet getAdjustmentSet() {
		return adjustmentSet;
	}
	public final void setAdjustmentSet(AdjustmentSet value) {
		// Setting an equal value, or null over null, changes nothing and raises no notification.
		if (this.adjustmentSet == null ? value == null : this.adjustmentSet.equals(value)) {
			return;
		}
		this.adjustmentSet = value;
		this.raisePropertyChanged("AdjustmentSet");
	}
}
