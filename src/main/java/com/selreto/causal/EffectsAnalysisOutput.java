package com.selreto.causal;

import com.selreto.Variable;

import java.util.Collections;
import java.util.List;

/**
* Provides a list of causal effects for a single outcome over multiple possible actions. This information can be used to determine which action is projected to influence the outcome the most.
*/
public final class EffectsAnalysisOutput {
	
    /**
     * This constructor is package-private, so instances are built by EffectsAnalysis.
     */
    EffectsAnalysisOutput(Variable outcome, Variable treatment, List<EffectsAnalysisOutputItem> items)
    {
        this.outcome = outcome;
        this.treatment = treatment;
        // The items are exposed as a read-only view, not a copy. EffectsAnalysis keeps no other
        // reference to the list.
        this.items = Collections.unmodifiableList(items);
    }
    
	private Variable treatment;
	
	/**
	* Gets the treatment that was intervened upon.
	*/
	public final Variable getTreatment() {
		return treatment;
	}

	private Variable outcome;
	
	/**
	* Gets the outcome that was queried.
	*/
	public final Variable getOutcome() {
		return outcome;
	}

	private List<EffectsAnalysisOutputItem> items;
	
	/**
	* Gets the causal effects for each treatment state or value.
	*/
	public final List<EffectsAnalysisOutputItem> getItems() {
		// Items follow the order of the treatment's states or treatment values, one per step.
		return items;
	}

}
