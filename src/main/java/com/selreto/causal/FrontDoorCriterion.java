package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.CausalEffectKind;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/** 
 * Implements the Front-door identification criterion which determines if a causal effect
 * can be uniquely estimated from non-experimental data using a set of front-door variables.
 * 
 * The defaults allow this class to work without any configuration.
 * 
 */
public final class FrontDoorCriterion implements Identification, Validation
{
	/**
	 * Set once in the constructor and never null; every identification and validation runs against
	 * this network.
	 */
	private Network network;

	/** 
	 * Creates a new instance for the specified network.
	 * @param network The network to use.
	 */
	public FrontDoorCriterion(Network network)
	{
		// Rejecting null here lets the other methods use getNetwork() without checking it.
		if (network == null)
		{
			throw new NullPointerException("network");
		}
		this.network = network;
	}

	/** 
	 * Identify an adjustment set in the network for causal effect of treatments X on treated Z, using a backdoor criterion.
	 * This can then be used to validate a front-door adjustment set.
	 * @param evidence Evidence
	 * @param frontDoorNodes Front-door nodes Z. Z cannot be an ancestor of treatment X and Z cannot be a descendant of an outcome Y.
	 * @param options Backdoor criterion options XZ (used to identify backdoor adjustment set for X on Z). Evidence nodes will be added to NonTreatmentEvidence.
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	public final BackdoorCriterionOutput identifyXZ(Evidence evidence, FrontDoorSet frontDoorNodes, BackdoorCriterionOptions options)
	{
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> nonTreatmentEvidence = new ArrayList<CausalNode>();
		CausalUtils.collectEvidenceNodes(evidence, treatments, nonTreatmentEvidence);
		return identifyXZ(treatments, frontDoorNodes, nonTreatmentEvidence, options);
	}
	
	/** 
	 * Identify an adjustment set in the network for causal effect of treatments X on treated Z, using a backdoor criterion.
	 * This can then be used to validate a front-door adjustment set.
	 * @param treatments Treatment nodes X.
	 * @param frontDoorNodes Front-door nodes Z.
	 * @param nonTreatmentEvidence Evidence other than X.
	 * @param options Backdoor criterion options XZ (used to identify backdoor adjustment set for X to Z)
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	public final BackdoorCriterionOutput identifyXZ(List<CausalNode> treatments, FrontDoorSet frontDoorNodes, List<CausalNode> nonTreatmentEvidence, BackdoorCriterionOptions options)
	{
		// A null front-door set raises NullPointerException and an empty one raises
		// IllegalStateException, both before any backdoor search starts.
		if (frontDoorNodes == null)
        {
            throw new NullPointerException("frontDoorNodes");
        }
        if (frontDoorNodes.getNodes().size() == 0)
        {
            throw new IllegalStateException("Front-door nodes cannot be empty.");
        }

        BackdoorCriterion backdoorCriterion = new BackdoorCriterion(getNetwork());
        // The front-door nodes act as the outcomes of this backdoor search, with X as the
        // treatments.
        BackdoorCriterionOutput xzOutput = (BackdoorCriterionOutput)backdoorCriterion.identify(treatments, CausalUtils.toCausalNodes(frontDoorNodes), nonTreatmentEvidence, options);
        return xzOutput;
	}

	/**  
	 * Identify an adjustment set in the network for causal effect of treated Z on outcomes Y, using a backdoor criterion.
	 * This can then be used to validate a front-door adjustment set.
	 * @param evidence Evidence
	 * @param frontDoorNodes Front-door nodes Z. Z cannot be an ancestor of treatment X and Z cannot be a descendant of an outcome Y.
	 * @param options Backdoor criterion options ZY (used to identify backdoor adjustment set for Z on Y). Evidence nodes will be added to NonTreatmentEvidence.
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	public final BackdoorCriterionOutput identifyZY(Evidence evidence, FrontDoorSet frontDoorNodes, Distribution query, BackdoorCriterionOptions options)
	{
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> nonTreatmentEvidence = new ArrayList<CausalNode>();
		CausalUtils.collectEvidenceNodes(evidence, treatments, nonTreatmentEvidence);
		// Outcomes Y are taken from the query distribution.
		return identifyZY(frontDoorNodes, CausalUtils.getQueryCausalNodes(query, "FrontDoorCriterion"), nonTreatmentEvidence, options);
	}

	/**  
	 * Identify an adjustment set in the network for causal effect of treated Z on outcomes Y, using a backdoor criterion.
	 * This can then be used to validate a front-door adjustment set.
	 * @param frontDoorNodes Front-door nodes Z. 
	 * @param outcomes Outcomes Y.
	 * @param nonTreatmentEvidence Evidence other than X.
	 * @param options Backdoor criterion options ZY (used to identify backdoor adjustment set for Z on Y)
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	public final BackdoorCriterionOutput identifyZY(FrontDoorSet frontDoorNodes, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence, BackdoorCriterionOptions options)
	{
		if (frontDoorNodes == null)
        {
            throw new NullPointerException("frontDoorNodes");
        }
        if (frontDoorNodes.getNodes().size() == 0)
        {
            throw new IllegalStateException("Front-door nodes cannot be empty.");
        }

        BackdoorCriterion backdoorCriterion = new BackdoorCriterion(getNetwork());
        // The front-door nodes act as the treatments of this backdoor search, with Y as the
        // outcomes.
        BackdoorCriterionOutput zyOutput = (BackdoorCriterionOutput)backdoorCriterion.identify(CausalUtils.toCausalNodes(frontDoorNodes), outcomes, nonTreatmentEvidence, options);
        return zyOutput;
	}
	
	/** 
	 * Identify front-door adjustment sets from the treatments and outcomes using the causal DAG and evidence.
	 * @param evidence Observed evidence
	 * @param query Distribution with causal effects (do-operations) and with treatments in non-evidence list.
	 * @param options Identification options
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	@Override
	public final IdentificationOutput identify(Evidence evidence, Distribution query, IdentificationOptions options)
	{
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> nonTreatmentEvidence = new ArrayList<CausalNode>();
		CausalUtils.collectEvidenceNodes(evidence, treatments, nonTreatmentEvidence);
		return identify(treatments, CausalUtils.getQueryCausalNodes(query, "FrontDoorCriterion"), nonTreatmentEvidence, options);
	}

	/**
	 * Accepts a candidate only if backdoor sets exist for both X on Z and Z on Y, and full
	 * front-door validation then passes using those sets.
	 */
	private static boolean isFrontDoorSetValid(FrontDoorSet frontDoorSet,
        CausalEffectKind causalEffectKind,
		List<CausalNode> treatments,
        List<CausalNode> outcomes,
        List<CausalNode> nonTreatmentEvidence,
		BackdoorCriterion backdoorCriterion,
        BackdoorCriterionOptions backdoorOptions,
        FrontDoorCriterion frontDoorCriterion)
    {
        // An empty set blocks no path, so it is rejected before any backdoor search.
        if (frontDoorSet.getNodes().size() == 0)
        {
            return false;
        }

		List<CausalNode> frontDoorNodes = CausalUtils.toCausalNodes(frontDoorSet);

        // Check there exists a valid backdoor adjustment of X on Z
        backdoorOptions.setCausalEffectKind(causalEffectKind);
        // backdoorOptions is shared by every candidate and changed here, so the effect kind is
        // reset on each call.
        BackdoorCriterionOutput xzOutput = (BackdoorCriterionOutput)backdoorCriterion.identify(treatments, frontDoorNodes, nonTreatmentEvidence, backdoorOptions);
        if (xzOutput.getSets().size() == 0)
        {
            return false;
        }

        // Check there exists a valid backdoor adjustment of Z on Y
        BackdoorCriterionOutput zyOutput = (BackdoorCriterionOutput)backdoorCriterion.identify(frontDoorNodes, outcomes, nonTreatmentEvidence, backdoorOptions);
        if (zyOutput.getSets().size() == 0)
        {
            return false;
        }

		// Only the first set from each backdoor search is used; any other sets found are not
		// tried.
		FrontDoorValidationOptions options = new FrontDoorValidationOptions(frontDoorSet, xzOutput.getSets().get(0), zyOutput.getSets().get(0));
		options.setCausalEffectKind(causalEffectKind);

		// Goes through isValid, so a ValidationException becomes false, but argument errors still
		// propagate.
		return frontDoorCriterion.isValid(treatments, outcomes, nonTreatmentEvidence, options);
	}

	/**
	 * Candidate nodes belong to the trimmed copy, so each is looked up by name in the given
	 * network. Validation and the returned sets then refer to that network's nodes.
	 */
	private static List<FrontDoorSet> toFrontDoorSets(List<FrontDoorNodeGroup> frontDoorNodeGroups, Network network)
    {
        List<FrontDoorSet> frontDoorSets = new ArrayList<>();

        for (FrontDoorNodeGroup group : frontDoorNodeGroups)
        {
            List<FrontDoorSetNode> frontDoorSetNodes = new ArrayList<>();
            for (Node node : group.getNodes())
            {
                Node newNode = network.getNodes().get(node.getName(), true);

                FrontDoorSetNode frontDoorSetNode = new FrontDoorSetNode(newNode);
                frontDoorSetNodes.add(frontDoorSetNode);
            }
            frontDoorSets.add(new FrontDoorSet(frontDoorSetNodes));
        }
        return frontDoorSets;
    }

	@Override
	public final Network getNetwork()
	{
		return network;
	}

	@Override
	public final boolean isValid(Evidence evidence, Distribution query, ValidationOptions options)
	{
		// Only ValidationException maps to false; argument and unsupported-operation exceptions
		// still reach the caller.
		try
		{
			validate(evidence, query, options);
		}
		catch (ValidationException e)
		{
			return false;
		}
		return true;
	}
	
	/** 
	 * Validate a front-door adjustment set in the network.
	 * @param evidence Observed evidence
	 * @param query Distribution with causal effects (do-operations) and with treatments in non-evidence list.
	 * @param options Validation options
     * @throws ValidationException The set is not valid.
	 * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	@Override
	public final void validate(Evidence evidence, Distribution query, ValidationOptions options)
	{
		List<CausalNode> treatments = new ArrayList<CausalNode>();
		List<CausalNode> nonTreatmentEvidence = new ArrayList<CausalNode>();
		CausalUtils.collectEvidenceNodes(evidence, treatments, nonTreatmentEvidence);
		validate(treatments, CausalUtils.getQueryCausalNodes(query, "FrontDoorCriterion"), nonTreatmentEvidence, options);
	}

	// Returns true when every directed path from "from" to "to" passes through a blocked node.
	private static boolean hasOpenDirectedPath(List<CausalNode> from, List<CausalNode> to, HashSet<CausalNode> blocked)
	{
        HashSet<CausalNode> toSet = CausalUtils.toNodeSet(to);
        Queue<CausalNode> queue = new LinkedList<CausalNode>(from);
		HashSet<CausalNode> processed = new HashSet<CausalNode>();

        while (queue.size() > 0)
		{
            CausalNode node = queue.remove();

			// A node reached along several paths is expanded only once, so shared subpaths are not
			// walked again.
			if (processed.contains(node))
			{
				continue;
			}
			
			processed.add(node);

			// The blocked test comes before the target test, so a node that is both counts as
			// blocked. Nothing beyond a blocked node is explored, including a blocked start node.
			if (blocked.contains(node))
            {
                continue;
			}

            // Found a directed path to "to" and has not been blocked.
            if (toSet.contains(node))
            {
                // An outcome was reached without passing a blocked node, so the result is false.
                return false;
            }

			// Temporal nodes throw only when the walk expands them; blocked nodes and targets are
			// never checked.
			if (node.getTime() != null)
			{
				throw new UnsupportedOperationException("Temporal nodes not yet supported.");
			}

            // Enqueue children.
            for (Link link : node.getNode().getLinksOut())
            {
                Node child = link.getTo();
                // A new wrapper is built for each child, so the processed and toSet lookups rely
                // on CausalNode equality rather than identity.
                CausalNode causalNodeChild = new CausalNode(child);
                queue.add(causalNodeChild);
            }
        }

        // The queue ran out without reaching an outcome unblocked. This includes an empty from
        // list, or no directed path at all.
        return true;
	}

	/**
	 * Identify front-door adjustment sets from the treatments and outcomes using the causal DAG and evidence.
	 * @param treatments Treatments
	 * @param outcomes Outcomes
	 * @param nonTreatmentEvidence Evidence excluding treatments
	 * @param options Identification options
	 * @return Output
     * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	@Override
	public final IdentificationOutput identify(List<CausalNode> treatments,
        List<CausalNode> outcomes,
        List<CausalNode> nonTreatmentEvidence,
		IdentificationOptions options)
	{
		// options must be non-null and a FrontDoorCriterionOptions; any other
		// IdentificationOptions type raises IllegalArgumentException.
		if (options == null)
		{
			throw new NullPointerException("options");
		}
		FrontDoorCriterionOptions o = null;
		if (options instanceof FrontDoorCriterionOptions)
		{
			o = (FrontDoorCriterionOptions)options;
		}
		if (o == null)
        {
            throw new IllegalArgumentException("options must have type " + FrontDoorCriterionOptions.class);
        }

		// Latent nodes of the network go to the argument checks; under the contract above, a
		// non-empty list is unsupported.
		List<CausalNode> unobservedNodes = CausalUtils.getUnobservedNodes(getNetwork());

		CausalArgumentChecks.checkCausalArguments(getNetwork(), treatments, outcomes, unobservedNodes,
			nonTreatmentEvidence, false, true);

		CausalEffectKind kind = options.getCausalEffectKind();
		switch (kind)
		{
			case TOTAL:
				{
					// Expected to hold every treatment and outcome plus the nodes between them;
					// the count check below relies on this.
					List<CausalNode> connectedNodes = CausalUtils.getReachableBetween(treatments, outcomes);

					// Intermediate nodes, excluding treatments and outcomes:
					List<CausalNode> intermediateNodes = new ArrayList<>();
					HashSet<CausalNode> treatmentSet = CausalUtils.toNodeSet(treatments);
					HashSet<CausalNode> outcomeSet = CausalUtils.toNodeSet(outcomes);
					for (CausalNode node : connectedNodes)
					{
						if (!treatmentSet.contains(node) && !outcomeSet.contains(node))
						{
							intermediateNodes.add(node);
						}
					}

					// With a non-empty result, the counts must add up. For example, 2 treatments,
					// 1 outcome and 3 intermediates require 6 connected nodes. Duplicate
					// treatments or outcomes break this, and an empty result skips the check.
					if (connectedNodes.size() > 0 && intermediateNodes.size() + treatments.size() + outcomes.size() != connectedNodes.size())
					{
						throw new IllegalStateException();
					}
					
					BackdoorCriterion backdoorCriterion = new BackdoorCriterion(getNetwork());
					BackdoorCriterionOptions backdoorOptions = new BackdoorCriterionOptions();
                    List<FrontDoorSet> frontDoorSets = new ArrayList<>();

					// Remove unconnected nodes.
					Network subnetwork = getNetwork().copy();
					// Nodes are removed from the copy, looked up there by name, so getNetwork()
					// keeps all its nodes.
					List<Node> remove = new ArrayList<>();

			        HashSet<CausalNode> connectedSet = new HashSet<CausalNode>(connectedNodes);
					for (Node node : getNetwork().getNodes())
					{
						// A new wrapper is built for this lookup, so it relies on CausalNode
						// equality rather than identity.
						if (!connectedSet.contains(new CausalNode(node)))
						{
							Node n = subnetwork.getNodes().get(node.getName(), true);
							remove.add(n);
						}
					}

					for (Node node : remove)
					{
						subnetwork.getNodes().remove(node);
					}

					// Remap to sub-network.
					List<CausalNode> remappedTreatments = CausalGraph.remapNodes(treatments, subnetwork);
					List<CausalNode> remappedOutcomes = CausalGraph.remapNodes(outcomes, subnetwork);

					// Find neighbourhood of the outcomes.
					HashSet<Node> neighbourhoodSet = new HashSet<Node>(); 

			        // The candidate pool starts with the outcomes themselves; temporal outcomes
			        // are rejected.
			        for (CausalNode node : remappedOutcomes)
					{
						CausalNode causalNode;
						causalNode = node; 

						if (causalNode.getTime() != null)
						{
							throw new UnsupportedOperationException("Temporal nodes not currently supported.");
						}

						neighbourhoodSet.add(causalNode.getNode());
					}

					// The outcomes' neighbourhood joins the pool, and the set drops duplicates.
					for (CausalNode node : CausalUtils.getNeighbourhood(remappedOutcomes, true))
					{
						CausalNode causalNode;
						causalNode = node;
						if (causalNode.getTime() != null)
						{
							throw new UnsupportedOperationException("Temporal nodes not currently supported.");
						}

						neighbourhoodSet.add(causalNode.getNode());
					}

					// The pool follows HashSet iteration order, so the order in which subsets are
					// enumerated is not fixed.
					List<Node> neighbourhoodNodes = new ArrayList<Node>(neighbourhoodSet);
					List<Node> nonAdjustableNodes = new ArrayList<Node>();
					List<Node> pastNodes = new ArrayList<Node>();
					boolean resultPathsExist = true;
					List<FrontDoorNodeGroup> resultSets = new ArrayList<FrontDoorNodeGroup>();

					CausalUtils.enumerateSubsets(CausalUtils.toNodes(remappedTreatments), neighbourhoodNodes, CausalUtils.toNodes(remappedTreatments), CausalUtils.toNodes(remappedOutcomes), nonAdjustableNodes, pastNodes, resultPathsExist, null, resultSets);
					// Sets found in the trimmed copy are mapped back to the network's own nodes
					// before validation.
					List<FrontDoorSet> sets = toFrontDoorSets(resultSets, getNetwork());

					// Check each set is valid.
					for (FrontDoorSet set : sets)
					{
						// Validation uses the original treatments and outcomes, which is why the
						// candidate sets were mapped back first.
						if (isFrontDoorSetValid(set, options.getCausalEffectKind(), treatments, outcomes, nonTreatmentEvidence,
							backdoorCriterion, backdoorOptions, this))
						{
							frontDoorSets.add(new FrontDoorSet(set.getNodes()));
						}
					}


					// If no candidate passes, the output holds an empty list rather than null.
					return new FrontDoorCriterionOutput(frontDoorSets);
				}
			case DIRECT:
				// Only total effects are handled; DIRECT always throws, and any other kind falls
				// to default.
				throw new UnsupportedOperationException("Front-door criterion does not currently support direct effects.");
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Validate a front-door adjustment set in the network.
	 * @param treatments Treatments
	 * @param outcomes Outcomes
	 * @param nonTreatmentEvidence Evidence excluding treatments
	 * @param options Validation options
     * @throws ValidationException The set is not valid.
	 * @throws IllegalStateException Evidence involves a latent variable
	 * @throws IllegalStateException Evidence involves anything other than a hard finding (at a single time index).
	 * @throws IllegalArgumentException A variable is both a treatment and an outcome.
	 * @throws UnsupportedOperationException Unobserved nodes are not supported. Must be empty.
	 * @throws NullPointerException unobservedNodes
	 * @throws IllegalArgumentException A node does not belong to the network.
	 */
	@Override
	public final void validate(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence, ValidationOptions options)
	{
		if (options == null)
		{
			throw new NullPointerException("options");
		}
		FrontDoorValidationOptions o = null;
		if (options instanceof FrontDoorValidationOptions)
		{
			o = (FrontDoorValidationOptions)options;
		}
		if (o == null)
        {
            throw new IllegalArgumentException("options must be of type " + FrontDoorValidationOptions.class);
        }

        // Adjustment sets are checked before the general argument checks, so a bad adjustment set
        // is reported first.
        CausalArgumentChecks.checkAdjustmentSet(treatments, nonTreatmentEvidence, o.getAdjustmentSetXZ(), "options.AdjustmentSetXZ");
        CausalArgumentChecks.checkAdjustmentSet(CausalUtils.toCausalNodes(o.getFrontDoorNodes()), nonTreatmentEvidence, o.getAdjustmentSetZY(), "options.AdjustmentSetZY");

		List<CausalNode> unobservedNodes = CausalUtils.getUnobservedNodes(getNetwork());

		CausalArgumentChecks.checkCausalArguments(getNetwork(), treatments, outcomes, unobservedNodes,
			nonTreatmentEvidence, false, true);

		List<CausalNode> frontDoorNodes = CausalUtils.toCausalNodes(o.getFrontDoorNodes());

        // Each adjustment set is checked against both sides of the effect it adjusts: X and Z for
        // the XZ set, Z and Y for the ZY set.
        HashSet<CausalNode> setXZ = new HashSet<CausalNode>(CausalUtils.toCausalNodes(o.getAdjustmentSetXZ()));
        CausalArgumentChecks.checkNodeSubset(setXZ, treatments, "treatments");
        CausalArgumentChecks.checkNodeSubset(setXZ, frontDoorNodes, "FrontDoorNodes");

        HashSet<CausalNode> setZY = new HashSet<CausalNode>(CausalUtils.toCausalNodes(o.getAdjustmentSetZY()));
        CausalArgumentChecks.checkNodeSubset(setZY, frontDoorNodes, "FrontDoorNodes");
        CausalArgumentChecks.checkNodeSubset(setZY, outcomes, "outcomes");

		CausalEffectKind kind = options.getCausalEffectKind();
		switch (kind)
		{
			case TOTAL:
				{
					// Condition (1) Front-door nodes block every directed path from treatments to outcomes.
					if (!hasOpenDirectedPath(treatments, outcomes, CausalUtils.toNodeSet(frontDoorNodes)))
					{
						throw new ValidationException("Front-door nodes (Z) do not block all directed paths from treatments (X) to outcomes (Y).");
					}

					// Condition (2) Validate the backdoor adjustment of X on Z
					BackdoorCriterion backdoorCriterion = new BackdoorCriterion(getNetwork());
					BackdoorValidationOptions backdoorOptions = new BackdoorValidationOptions(o.getAdjustmentSetXZ());
					backdoorOptions.setCausalEffectKind(options.getCausalEffectKind());
					backdoorCriterion.validate(treatments, frontDoorNodes, nonTreatmentEvidence, backdoorOptions);

					// Condition (3) Validate the backdoor adjustment of Z on Y
					backdoorOptions = new BackdoorValidationOptions(o.getAdjustmentSetZY());
					// The ZY check gets a fresh options object, so the effect kind must be set
					// again.
					backdoorOptions.setCausalEffectKind(options.getCausalEffectKind());
					backdoorCriterion.validate(frontDoorNodes, outcomes, nonTreatmentEvidence, backdoorOptions);

					break;
				}
			case DIRECT:
				throw new UnsupportedOperationException("Front-door criterion does not currently support direct effects.");
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	public final boolean isValid(java.util.List<CausalNode> treatments, java.util.List<CausalNode> outcomes, java.util.List<CausalNode> nonTreatmentEvidence, ValidationOptions options)
	{
		try
		{
			validate(treatments, outcomes, nonTreatmentEvidence, options);
		}
		catch (ValidationException e)
		{
			return false;
		}
		return true;
	}
}
