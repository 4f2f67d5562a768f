package com.selreto.causal;

import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryFunctionOutput;

import java.util.ArrayList;
import java.util.List;

/**
* Effects analysis options. 
*/
public final class EffectsAnalysisOptions {

	/**
	 * Both lists start empty and are never null, because calculate iterates them without a null
	 * check.
	 */
	private List<QueryDistribution> queryDistributions = new ArrayList<QueryDistribution>();
	private List<QueryFunctionOutput> queryFunctions = new ArrayList<QueryFunctionOutput>();
	/**
	 * This is null by default, which a discrete treatment requires. A continuous treatment needs
	 * at least one value.
	 */
	private List<Double> treatmentValues;

	/**
	* Optionally gets or sets a list of treatment values that should be used by the EffectsAnalysis algorithm for each step. This must be set for a treatment variable that is continuous, and must not be set for a discrete one. 
	*/
	public final List<Double> getTreatmentValues() {
		return treatmentValues;
	}
	/**
	 * The list is stored by reference, not copied. calculate reads it on every step of the run.
	 */
	public final void setTreatmentValues(final List<Double> value) {
		this.treatmentValues = value;
	}

	/**
	* Used to add custom query distributions to the computation along with the target. An example of a use could be to alert if a treatment state causes some adverse reaction.
	*/
	public final List<QueryDistribution> getQueryDistributions() {
		return queryDistributions;
	}

	/**
	* Used to add custom query functions to the computation along with the target.
	*/
	public final List<QueryFunctionOutput> getQueryFunctions() {
		return queryFunctions;
	}


}
