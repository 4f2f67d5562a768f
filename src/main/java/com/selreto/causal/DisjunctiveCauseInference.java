/*
 * Computes total causal effects for each enabled query distribution that is not filled directly by
 * DistributionPopulator. It either validates a caller-supplied adjustment set or identifies one
 * with the disjunctive cause criterion. It then hands the calculation to a backdoor inference
 * engine, with that set forced in and validation skipped. The backdoor engine and its options are
 * created once and reused by every query. The engine receives a copy of the current evidence
 * before the loop. Each backdoor result is reduced by the evidence, checked for matching table
 * size, and then marginalized into the query's own distribution.
 */
package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.List;

/**
* This class computes causal effects (total only) using a disjunctive cause criterion. 
*/
public final class DisjunctiveCauseInference extends CausalInferenceBase {

	/**
	* Initializes a new instance of the DisjunctiveCauseInference class.
	*/
	public DisjunctiveCauseInference(Network network) {
		super(network, new DisjunctiveCauseInferenceFactory());

		// The actual calculation is delegated to a backdoor inference engine.
		this.backdoorInference = new BackdoorInference(network);
		this.backdoorOptions = new BackdoorQueryOptions();
	}

    /**
     * Implements the inference.
     */
    @Override
    protected final void queryDistributionsInner(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {
        switch(queryOptions.getCausalEffectKind()) {
        
        case TOTAL: {
        	// The evidence is copied once per query, before the loop, so that every distribution
        	// handled in this call is computed by the backdoor engine against the same evidence.
        	backdoorInference.getEvidence().copy(getEvidence());
			
			for(QueryDistribution qd : this.getQueryDistributions()){
            
				if (!qd.getIsEnabled()) {
					continue;
				}
            
            	// When this returns true the distribution has already been filled, so the causal
            	// calculation below is skipped for it.
            	boolean parametric = DistributionPopulator.populateDistribution(qd.getDistribution(), getEvidence(), getNetwork(), queryOptions.getPropagation());
			
            	if(!parametric){
            	    Evidence evidence = getEvidence();
            	    Distribution distribution = qd.getDistribution();
					String targetString = CausalUtils.describeDistribution(qd.getDistribution(), false);
					
					QueryOptions options = queryOptions;
					List targets = CausalUtils.getQueryCausalNodes(distribution,"Disjunctive cause");

					if (evidence == null) {
						throw new NullPointerException("evidence");
					}

					List treatments = new ArrayList<>();
					List observations = new ArrayList<>();
					// Both lists start empty and are filled from the current evidence; they are
					// then passed unchanged to the checks, the criterion and the backdoor engine.
					CausalUtils.collectEvidenceNodes(evidence, treatments, observations);

					if (options == null) {
						throw new NullPointerException("options");
					}

					// Any other QueryOptions subtype is rejected, because the causes set and the
					// optional adjustment set are only read from DisjunctiveCauseQueryOptions.
					DisjunctiveCauseQueryOptions disjunctiveCauseQueryOptions = options instanceof DisjunctiveCauseQueryOptions ? (DisjunctiveCauseQueryOptions) options : null;
					
					if (disjunctiveCauseQueryOptions == null) {
						throw new IllegalArgumentException("options must have type " + DisjunctiveCauseQueryOptions.class + ".");
					}

					if(disjunctiveCauseQueryOptions.getCausesOfTreatmentsOrOutcomes() == null) {
						throw new IllegalArgumentException("options.CausesOfTreatmentsOrOutcomes cannot be null.");
					}

					List unobserved = CausalUtils.getUnobservedNodes(this.getNetwork());
					
					// The argument checks run before the adjustment set is chosen, so invalid
					// treatment or outcome nodes fail before any criterion work is done.
					CausalArgumentChecks.checkCausalArguments(getNetwork(), treatments, targets, unobserved, observations, true, false);
					CausalArgumentChecks.checkNodes(treatments, observations, false, true, true, true, true, "treatments");
					CausalArgumentChecks.checkNodes(targets, observations, false, false, true, true, true, "outcomes");

					AdjustmentSet adjustmentSet = disjunctiveCauseQueryOptions.getAdjustmentSet();
					
					// A supplied adjustment set is only validated, and identification is skipped.
					if (adjustmentSet != null) {
						DisjunctiveCauseCriterion newCalculator = new DisjunctiveCauseCriterion(this.getNetwork());
						DisjunctiveCauseValidationOptions validationOptions = new DisjunctiveCauseValidationOptions(adjustmentSet); 
						validationOptions.setCausalEffectKind(disjunctiveCauseQueryOptions.getCausalEffectKind());
						newCalculator.validate(treatments, targets, observations, validationOptions);
					}
					else {
						DisjunctiveCauseCriterion newCalculator = new DisjunctiveCauseCriterion(this.getNetwork());
						DisjunctiveCauseCriterionOptions criterionOptions = new DisjunctiveCauseCriterionOptions(); 
						criterionOptions.setCausalEffectKind(options.getCausalEffectKind());
						criterionOptions.setCausesOfTreatmentsOrOutcomes(disjunctiveCauseQueryOptions.getCausesOfTreatmentsOrOutcomes());
						DisjunctiveCauseCriterionOutput output = (DisjunctiveCauseCriterionOutput) newCalculator.identify(treatments, targets, observations, criterionOptions);
						// Only the first set returned by identify is used; if the list were empty,
						// get(0) would throw.
						adjustmentSet = output.getSets().get(0);
					}
		
					// This check runs on both branches, whether the set was supplied or
					// identified.
					CausalArgumentChecks.checkAdjustmentSet(treatments, observations, adjustmentSet, null);

					// The override and the skipped validation are applied after the copy, so they
					// always hold on the shared backdoor options for this call.
					CausalUtils.copyQueryOptions(disjunctiveCauseQueryOptions, backdoorOptions);

					backdoorOptions.setAdjustmentSetOverride(adjustmentSet);
					backdoorOptions.setSkipValidation(true);
					
					// targetString is used only to describe the request; the table values come
					// from the forced adjustment set.
					Distribution amended = backdoorInference.inferWithAdjustment(treatments, targets, observations, backdoorOptions, targetString);
				
					// The shape of the output should be the same as the distribution
					// input, but filtered / reduced for possible evidence. 

					amended = CausalUtils.instantiateWithEvidence(amended, getEvidence());   
					
					// A size mismatch means the backdoor result does not line up with the query
					// distribution's table, so it is rejected before being marginalized into it.
					if (amended.getTable().size() != qd.getDistribution().getTable().size()) {
						throw new IllegalStateException();
					}

					qd.getDistribution().marginalize(amended);
            	}
        	} 

			return;
        }
        
        // Only TOTAL is handled; DIRECT fails with its own message, and any other kind fails
        // without one.
        case DIRECT:
			throw new UnsupportedOperationException("Disjunctive cause algorithm does not support calculation of direct effects.");
           
		default:
			throw new UnsupportedOperationException();
        }
    }
 
	/**
	 * These fields are reused by every call, so each query overwrites the options left by the
	 * previous one.
	 */
	private BackdoorInference backdoorInference;
	private BackdoorQueryOptions backdoorOptions;

}
