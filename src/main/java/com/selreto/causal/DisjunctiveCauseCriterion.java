/*
 * Applies the disjunctive cause criterion. Identification takes the causes listed in the options,
 * drops any already given as non-treatment evidence, and returns the rest as a single adjustment
 * set. Validation checks a caller-supplied adjustment set against the treatments, outcomes and
 * unobserved nodes. The evidence-and-query overloads split evidence into treatment and other nodes
 * with CausalUtils and turn the query into outcome nodes before delegating to the list-based
 * forms. Both paths reject a network with any unobserved node, and isValid maps only
 * ValidationException to false, letting other exceptions propagate.
 */
package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Disjunction of cause criterion for calculating the identifiability of causal effects and whether specified variables 
 * are sufficient to control for confounding.
 * 
 * This algorithm does not currently support unobserved variables.
 */
public final class DisjunctiveCauseCriterion implements Identification, Validation {

	/** {@inheritDoc} */
	@Override
	public final Network getNetwork() {
		return network;
	}
	
	private Network network;

	public DisjunctiveCauseCriterion(Network network) {
		if(network == null) {
			throw new NullPointerException("network");
		}
		
		this.network = network;
	}

	/** {@inheritDoc} */
	@Override
	public final IdentificationOutput identify(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence,
	  IdentificationOptions options) {
		// Null options throw NullPointerException; options of any other type throw
		// IllegalArgumentException.
		if(options == null) {
			throw new NullPointerException("options");
		}
		
		DisjunctiveCauseCriterionOptions disjunctiveCauseOptions = (options instanceof DisjunctiveCauseCriterionOptions) ? (DisjunctiveCauseCriterionOptions)options : null;
		if (disjunctiveCauseOptions == null) {
			throw new IllegalArgumentException("options must have type " + DisjunctiveCauseCriterionOptions.class);
		}
		
		if(disjunctiveCauseOptions.getCausesOfTreatmentsOrOutcomes() == null) {
			throw new NullPointerException("options.CausesOfTreatmentsOrOutcomes");
		}
		
		// Only TOTAL proceeds; DIRECT and any other kind throw, and a null kind makes the enum
		// switch itself throw NullPointerException.
		switch (options.getCausalEffectKind()) {
		  case TOTAL:
		    break;
		  case DIRECT:
		    // The algorithm does not support calculation of direct effects.
	      throw new UnsupportedOperationException("Disjunctive cause algorithm does not support calculation of direct effects.");
      default:
        throw new UnsupportedOperationException();
		}
		
		List<CausalNode> unobservedNodes = CausalUtils.getUnobservedNodes(this.getNetwork());
		
		if(unobservedNodes.size() > 0) {
			throw new UnsupportedOperationException("Disjunctive cause criterion does not currently support unobserved variables.");
		}
		
		treatments.size();
		
		// An empty outcome list is rejected; a null one fails here with NullPointerException.
		if(outcomes.size() == 0) {
			throw new IllegalArgumentException("outcomes cannot be empty.");
		}
		
		disjunctiveCauseOptions.getCausesOfTreatmentsOrOutcomes().getNodes().size();
		
		CausalArgumentChecks.checkCausalArguments(this.getNetwork(), treatments, outcomes, unobservedNodes, nonTreatmentEvidence, true, false);
		
		List<AdjustmentSet> sets = new ArrayList<AdjustmentSet>();

		List<AdjustmentSetNode> nodes = new ArrayList<AdjustmentSetNode>(); 

		// CausalNode equality is node identity plus equal time, so a cause is skipped only when
		// the same node object and slice appear in the evidence.
		HashSet<CausalNode> evidenceSet = new HashSet<CausalNode>(nonTreatmentEvidence);
		
		// For example, causes {A, B, C} with non-treatment evidence {B} give one adjustment set
		// {A, C}.
		for(DisjunctiveCauseSetNode causeNode : disjunctiveCauseOptions.getCausesOfTreatmentsOrOutcomes().getNodes()) {
			// The CausalNode constructor throws for non-contemporal nodes or a non-null time, so
			// such a cause aborts identification here.
			CausalNode causalNode = new CausalNode(causeNode.getNode(), causeNode.getTime());
			
			if(evidenceSet.contains(causalNode)) {
				continue;
			}
		
			AdjustmentSetNode adjustmentSetNode = new AdjustmentSetNode(causeNode.getNode(), causeNode.getTime());
			nodes.add(adjustmentSetNode);
		}

		// Exactly one set is returned, and it is empty when no causes were listed or every cause
		// is already evidence.
		AdjustmentSet set = new AdjustmentSet(nodes);

		sets.add(set);

		return new DisjunctiveCauseCriterionOutput(sets);
	}

	/** {@inheritDoc} */
	@Override
	public final IdentificationOutput identify(Evidence evidence, Distribution query, IdentificationOptions options) {
		// Query and evidence are null-checked before the evidence is split into treatment and
		// other nodes.
		if(query == null) {
			throw new NullPointerException("query");
		}
		if(evidence == null)	{
			throw new NullPointerException("evidence");
		}
	
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> evidenceNodes = new ArrayList<CausalNode>();

		CausalUtils.collectEvidenceNodes(evidence, treatments, evidenceNodes);
		return identify(treatments, CausalUtils.getQueryCausalNodes(query, "BackdoorCriterion"), evidenceNodes, options);
	}

	/** {@inheritDoc}   */
	@Override
	public final boolean isValid(Evidence evidence, Distribution query, ValidationOptions options)	{
		// Only ValidationException counts as invalid; argument and unsupported-operation
		// exceptions still propagate.
		try { 
			validate(evidence, query, options); 
		} catch(ValidationException validEx) {
			return false;
		}

		return true;
	}

	/** {@inheritDoc}   */
	@Override
	public final boolean isValid(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> adjusted,
		ValidationOptions options) {
		
		try	{ 
			validate(treatments, outcomes, adjusted, options); 
		} catch (ValidationException err) {
			return false;
		}

		return true;
	}

	/** {@inheritDoc}   */
	@Override
	public final void validate(Evidence evidence, Distribution query, ValidationOptions options) {
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> evidenceNodes = new ArrayList<CausalNode>();

		CausalUtils.collectEvidenceNodes(evidence, treatments, evidenceNodes);

		List<CausalNode> outcomes = CausalUtils.getQueryCausalNodes(query, "DisjunctiveCauseCriterion");

		validate(treatments, outcomes, evidenceNodes, options);
	}

	/** {@inheritDoc}   */
	@Override
	public final void validate(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence, ValidationOptions options) {
		if(options == null) {
			throw new NullPointerException("options");
		}
		
		// Only DisjunctiveCauseValidationOptions is accepted; any other type throws
		// IllegalArgumentException.
		DisjunctiveCauseValidationOptions disjunctiveCauseOptions = (options instanceof DisjunctiveCauseValidationOptions) ? 
		(DisjunctiveCauseValidationOptions)options : null;
		if (disjunctiveCauseOptions == null) {
			throw new IllegalArgumentException("options must have type " + DisjunctiveCauseValidationOptions.class + ".");
		}
		
		// The adjustment set is checked against treatments and evidence before the unobserved-node
		// rejection, so problems with the set are reported first.
		CausalArgumentChecks.checkAdjustmentSet(treatments, nonTreatmentEvidence, disjunctiveCauseOptions.getAdjustmentSet(), "options.AdjustmentSet");
		
		List<CausalNode> unobservedNodes = CausalUtils.getUnobservedNodes(this.getNetwork());
		
		if(unobservedNodes.size() > 0) {
			throw new UnsupportedOperationException("Disjunctive cause implementation does not currently support unobserved variables.");
		}
		
		CausalArgumentChecks.checkCausalArguments(this.getNetwork(), treatments, outcomes, unobservedNodes, nonTreatmentEvidence, false, false);

		// Converting to a hash set of CausalNode makes the subset checks below compare by node
		// identity and time.
		HashSet<CausalNode> adjustmentSet = new HashSet<CausalNode>((Collection<CausalNode>)CausalUtils.toCausalNodes(disjunctiveCauseOptions.getAdjustmentSet()));

		// Check that adjustment set does not include treatments
		CausalArgumentChecks.checkNodeSubset(adjustmentSet, treatments, "treatments");
		
		// Check that adjustment set does not include outcomes
		CausalArgumentChecks.checkNodeSubset(adjustmentSet, outcomes, "outcomes");

		// Check that adjustment set contains no unobserved nodes
		CausalArgumentChecks.checkNodeSubset(adjustmentSet, unobservedNodes, "unobserved");

	}


}
