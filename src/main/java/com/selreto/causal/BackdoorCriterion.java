package com.selreto.causal;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.analysis.DSeparation;
import com.selreto.analysis.DSeparationCategory;
import com.selreto.analysis.DSeparationOptions;
import com.selreto.analysis.DSeparationOutput;
import com.selreto.analysis.DSeparationTestResult;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Identifies and validates adjustment sets for causal effects, using the backdoor criterion.
 * <p/>
 * Note that both the {@code d}-separation and backdoor criterion are concepts that depend on graph structure alone.
 * They do not depend on the probability distributions at the nodes.
 */
public final class BackdoorCriterion implements Identification, Validation {

    /**
     * Set once in the constructor and never reassigned, so every identify and validate call
     * analyses the same network.
     */
    private Network network;

    /**
     * Instantiates a new backdoor criterion for the given network.
     * @param network The network under analysis.
     */
    public BackdoorCriterion(Network network) {

        // Null is rejected here so getNetwork() never returns null to the methods below.
        if (network == null) {
            throw new NullPointerException("network");
        }

        this.network = network;
    }

    /** Gets the network under analysis.
     * @return The network under analysis.
     */
    @Override
    public final Network getNetwork() {
        return network;
    }

    /** Validates the adjustment set for the backdoor criterion, throwing a {@link ValidationException}
     *  when it is not valid.
     * <p/>
    * @param evidence An {@link Evidence} object containing the treatments and any other evidence.
    * @param query A {@link Distribution} object whose variables comprise the outcomes.
    * @param options {@link ValidationOptions} containing additional settings for the analysis.
    */
    @Override
    public final void validate(Evidence evidence, Distribution query, ValidationOptions options) {
        List<CausalNode> exposureNodes = new ArrayList<CausalNode>();
        List<CausalNode> adjustmentNodes = new ArrayList<CausalNode>();
        // Evidence is split into treatment nodes and the remaining evidence nodes. The remaining
        // nodes become the non-treatment evidence; the adjustment set itself comes from the
        // options.
        CausalUtils.collectEvidenceNodes(evidence, exposureNodes, adjustmentNodes);

        validate(exposureNodes, CausalUtils.getQueryCausalNodes(query, "BackdoorCriterion"), adjustmentNodes, options);
    }

    /** Returns a value indicating if the adjustment set for the backdoor criterion is valid.
     *
     * @param evidence An {@link Evidence} object containing the treatments and any other evidence.
     * @param query A {@link Distribution} object whose variables comprise the outcomes.
     * @param options {@link ValidationOptions} containing additional settings for the analysis.
     * @return {@code true} when the adjustment set is valid, otherwise {@code false}.
     */
    @Override
    public final boolean isValid(Evidence evidence, Distribution query, ValidationOptions options) {
        // Only ValidationException maps to false. A null options value, a wrong options type or an
        // unsupported effect kind still throws.
        try {
            validate(evidence, query, options);
        } catch (ValidationException ex) {
            return false;
        }
        return true;
    }


    /**
     * Identifies adjustment sets for the provided treatments and outcomes, under the backdoor criterion.
     * This method returns one or more possible sets.
     *
     * @param evidence      An {@link Evidence} object containing the treatments and any other evidence.
     * @param query         A {@link Distribution} object whose variables comprise the outcomes.
     * @param options       {@link BackdoorCriterionOptions} controlling the identification of valid sets.
     * @return An {@link IdentificationOutput} object indicating backdoor criterion results.
     */
    @Override
    public final IdentificationOutput identify(Evidence evidence, Distribution query, IdentificationOptions options) {
        List<CausalNode> exposureNodes = new ArrayList<CausalNode>();
        List<CausalNode> adjustmentNodes = new ArrayList<CausalNode>();
        CausalUtils.collectEvidenceNodes(evidence, exposureNodes, adjustmentNodes);

        return identify(exposureNodes, CausalUtils.getQueryCausalNodes(query, "BackdoorCriterion"), adjustmentNodes, options);
    }

    /**
     * Finds the adjustment sets for a total effect.
     */
    private static List<AdjustmentSet> findTotalEffectSets(CausalGraph network, List<CausalNode> evidenceNodes,
                                                           List<CausalNode> candidateNodes,
                                                           List<CausalNode> additionalCandidateNodes,
                                                           Integer maximum) {

        // Computed on the unlocked input graph, because intermediateNodes throws
        // IllegalStateException once a graph is locked.
        List<CausalNode> separatorSearchCandidateNodes = CausalUtils.concatCausalNodes(network.conditioningNodes, intermediateNodes(network));

        // convert the network to a proper backdoor graph
        CausalGraph backdoorGraph = CausalGraph.convertToBackdoorGraph(network);

        // keep only the ancestors of the treatments, outcomes and evidence
        CausalGraph totalEffectGraph = buildTotalEffectGraph(backdoorGraph, CausalGraph.remapNodes(evidenceNodes, backdoorGraph.network));

        // enumerateSeparators throws IllegalStateException on an unlocked graph. From here on,
        // intermediateNodes can no longer be called on this graph.
        totalEffectGraph.locked = true;

        // remap to the new graph
        List<CausalNode> nodesToSeparate = CausalGraph.remapNodes(evidenceNodes, totalEffectGraph.network);
        // Every list is remapped into the trimmed copy, because the separator search works only on
        // that graph's nodes.
        separatorSearchCandidateNodes = CausalGraph.remapNodes(separatorSearchCandidateNodes, totalEffectGraph.network);
        candidateNodes = CausalGraph.remapNodes(candidateNodes, totalEffectGraph.network);
        additionalCandidateNodes = CausalGraph.remapNodes(additionalCandidateNodes, totalEffectGraph.network);

        // Candidates, when given, join the nodes that must be separated. Additional candidates
        // only widen the set searched for separators.
        if (candidateNodes.size() > 0) {
            nodesToSeparate = CausalUtils.concatCausalNodes(nodesToSeparate, candidateNodes);
        }

        if (additionalCandidateNodes.size() > 0) {
            separatorSearchCandidateNodes = CausalUtils.concatCausalNodes(separatorSearchCandidateNodes, additionalCandidateNodes);
        }

        // The search runs on the locked, ancestor-only graph, with the maximum passed through
        // unchanged.
        List<FrontDoorNodeGroup> frontDoorNodeGroup = enumerateSeparators(totalEffectGraph,
                CausalUtils.toNodes(nodesToSeparate),
                CausalUtils.toNodes(separatorSearchCandidateNodes), maximum);

        // the adjustment sets refer to the nodes of the original network
        return toAdjustmentSets(frontDoorNodeGroup, network, evidenceNodes);
    }

    /**
     * Throws ValidationException on the first adjustment node found in outcomes, and returns false
     * otherwise.
     */
    private static boolean checkNoDescendantAdjustment(List<CausalNode> adjustmentNodes, HashSet<CausalNode> outcomes, boolean throwIfInvalid) {
        for (CausalNode adjustmentNode : adjustmentNodes) {
            // check that none of the adjustment nodes are a descendant of the outcome
            if (outcomes.contains(adjustmentNode)) {
                throw new ValidationException("Direct effect cannot be determined with adjustment set node ["+adjustmentNode.toString()+"] as it is a descendant of one or more outcome nodes.");
            }
        }
        return false;
    }

    /**
     * Returns the descendants of those exposures that are themselves descendants of the graph's
     * nodes. For example, with nodes {X}, exposures {Y} and Y a descendant of X, the result is
     * getDescendants([Y]).
     */
    private static List<CausalNode> commonNodes(CausalGraph network) {

        List<CausalNode> otherExposures = CausalUtils.getDescendants(network.nodes);
        // find the outcomes that are descendants of the treatments
        HashSet<CausalNode> exposureSet = new HashSet<CausalNode>();
        for (CausalNode node : network.exposures) {
            exposureSet.add(node);
        }

        List<CausalNode> commonNodes = new ArrayList<CausalNode>();
        for (CausalNode node : otherExposures) {
            // remove rather than contains, so an exposure that appears more than once in the
            // descendant list is added only once.
            if (exposureSet.remove(node)) {
                commonNodes.add(node);
            }
        }

        // the common nodes and their descendants
        otherExposures = CausalUtils.getDescendants(commonNodes);

        return otherExposures;
    }
    private static List<AdjustmentSet> findDirectEffectSets(CausalGraph network, List<CausalNode> evidenceNodes,
                                                            List<CausalNode> candidateNodes,
                                                            List<CausalNode> additionalCandidateNodes,
                                                            Integer maximum) {

        List<CausalNode> commonExposureNodes = commonNodes(network);
        checkNoDescendantAdjustment(commonExposureNodes, new HashSet<CausalNode>(), true);


        // For a direct effect, the separator search starts from the conditioning nodes plus the
        // common exposure nodes and their descendants.
        List<CausalNode> separatorSearchCandidateNodes = CausalUtils.concatCausalNodes(network.conditioningNodes, commonExposureNodes);
        CausalGraph indirectGraph = CausalGraph.convertToIndirectGraph(network);


        CausalGraph totalEffectGraph = buildTotalEffectGraph(indirectGraph, CausalGraph.remapNodes(evidenceNodes, indirectGraph.network));

        // Locked for the same reason as in the total-effect path: enumerateSeparators requires it.
        totalEffectGraph.locked = true;

        // remap to the new graph
        candidateNodes = CausalGraph.remapNodes(candidateNodes, totalEffectGraph.network);
        additionalCandidateNodes = CausalGraph.remapNodes(additionalCandidateNodes, totalEffectGraph.network);
        separatorSearchCandidateNodes = CausalGraph.remapNodes(separatorSearchCandidateNodes, totalEffectGraph.network);

        List<CausalNode> nodesToSeparate = CausalGraph.remapNodes(evidenceNodes, totalEffectGraph.network);

        if (candidateNodes.size() > 0) {
            nodesToSeparate = CausalUtils.concatCausalNodes(nodesToSeparate, candidateNodes);
        }

        if (additionalCandidateNodes.size() > 0) {
            separatorSearchCandidateNodes = CausalUtils.concatCausalNodes(totalEffectGraph.conditioningNodes, additionalCandidateNodes);
        }

        List<FrontDoorNodeGroup> frontDoorNodeGroup = enumerateSeparators(totalEffectGraph, CausalUtils.toNodes(nodesToSeparate), CausalUtils.toNodes(separatorSearchCandidateNodes), maximum);

        // the adjustment sets refer to the nodes of the original network
        return toAdjustmentSets(frontDoorNodeGroup, network, evidenceNodes);
    }

    /**
     * Treats the graph's nodes as treatments and its exposures as outcomes. The returned list
     * holds only what enumerateSubsets appends to it.
     */
    private static List<FrontDoorNodeGroup> enumerateSeparators(CausalGraph network, List<Node> nodesToSeparate,
                                                                List<Node> additionalCandidateNodes, Integer maximum) {

        // Precondition: callers lock the graph after trimming it. An unlocked graph throws
        // IllegalStateException.
        if (network.locked == false) {
            throw new IllegalStateException();
        }

        List<CausalNode> treatments = network.nodes;
        List<CausalNode> outcomes = network.exposures;

        // Empty treatments or outcomes are rejected before any search work.
        if (treatments.size() == 0) throw new IllegalArgumentException("treatments cannot be empty.");
        if (outcomes.size() == 0) throw new IllegalArgumentException("outcomes cannot be empty.");

        // The set merges the outcomes and their neighbourhood without duplicates. The candidate
        // list order follows HashSet iteration order.
        HashSet<Node> dataNodes = new HashSet<Node>();

        for (CausalNode n : outcomes) {
            // Outcomes with a time, and neighbours with a time, throw
            // UnsupportedOperationException.
            if (n.getTime() != null) {
                throw new UnsupportedOperationException("Temporal nodes not currently supported.");
            }
            dataNodes.add(n.getNode());

        }

        // also add the nodes in the neighbourhood of the outcomes
        List<CausalNode> outcomeSeparationCandidates = CausalUtils.getNeighbourhood(network.exposures, network.locked);

        for (CausalNode candidate : outcomeSeparationCandidates) {
            if (candidate.getTime() != null) {
                throw new UnsupportedOperationException("Temporal nodes not currently supported.");
            }
            dataNodes.add(candidate.getNode());
        }

        List<Node> outcomeSeparationCandidateNodes = new ArrayList<Node>(dataNodes);

        List<FrontDoorNodeGroup> nodeGroupSchemes = new ArrayList<FrontDoorNodeGroup>();

        CausalUtils.enumerateSubsets(CausalUtils.toNodes(treatments), outcomeSeparationCandidateNodes, CausalUtils.toNodes(treatments), CausalUtils.toNodes(outcomes), nodesToSeparate, additionalCandidateNodes, network.locked, maximum, nodeGroupSchemes);

        return nodeGroupSchemes;
    }

    /**
     * Returns the nodes reachable between treatments and outcomes, excluding the treatments,
     * together with their descendants.
     */
    private static List<CausalNode> intermediateNodes(CausalGraph network) {
        List<CausalNode> treatments = network.nodes;
        List<CausalNode> outcomes = network.exposures;

        // Must run on an unlocked graph. Both callers invoke it before any graph is locked.
        if (network.locked) {
            throw new IllegalStateException();
        }


        List<CausalNode> nodes = CausalUtils.getReachableBetween(treatments, outcomes);
        nodes = CausalUtils.excludeCausalNodes(nodes, treatments);
        List<CausalNode> descendants = CausalUtils.getDescendants(nodes);

        return descendants;
    }

    /**
     * Throws ValidationException when an evidence node is an intermediate node or a descendant of
     * one, and returns false otherwise.
     */
    private static boolean checkTotalEffectIntermediates(CausalGraph network,
                                                  HashSet<CausalNode> evidenceNodeSet, boolean throwIfInvalid) {
        // check that the evidence is not intervening nodes, or their descendants
        List<CausalNode> descendants = intermediateNodes(network);

        for (CausalNode n : descendants) {
            if (evidenceNodeSet.contains(n)) {
                throw new ValidationException("Total effect cannot be determined, due to an adjustment node ["+n.getNode()+"] which is either an intermediate node or a descendant of an intermediate node.");
            }
        }
        return false;
    }

    /**
     * Builds one adjustment set per separator. Evidence nodes are dropped from each set, so a
     * separator made only of evidence yields an empty adjustment set.
     */
    private static List<AdjustmentSet> toAdjustmentSets(List<FrontDoorNodeGroup> separatingSets, CausalGraph network, List<CausalNode> extraNodes) {
        List<AdjustmentSet> sets = new ArrayList<AdjustmentSet>();

        HashSet<CausalNode> additionalNodeSet = new HashSet<CausalNode>(extraNodes);

        for (FrontDoorNodeGroup nodeGroup : separatingSets) {
            // create AdjustmentSet from Separation sets assigned to the network

            List<AdjustmentSetNode> adjustmentSetNodes = new ArrayList<AdjustmentSetNode>();
            for (Node n : nodeGroup.getNodes()) {
                // Lookup is by name, because separator nodes belong to the trimmed copy, not to
                // this network.
                Node nInNetwork = network.network.getNodes().get(n.getName(), true);
                // remove any additional backdoor nodes that we already observe
                if (additionalNodeSet.contains(new CausalNode(nInNetwork)) == false) {
                    adjustmentSetNodes.add(new AdjustmentSetNode(nInNetwork));
                }

            }

            AdjustmentSet adjustmentSet = new AdjustmentSet(adjustmentSetNodes);
            sets.add(adjustmentSet);
        }

        return sets;
    }

    /**
     * Returns a trimmed copy holding the treatments, outcomes, evidence and their ancestors. The
     * input graph is not modified.
     */
    private static CausalGraph buildTotalEffectGraph(CausalGraph network, List<CausalNode> evidenceNodes) {

        List<CausalNode> treatments = network.nodes;
        List<CausalNode> outcomes = network.exposures;

        // keep only the treatments, outcomes, evidence and their ancestors
        List<CausalNode> listOfInterest = CausalUtils.concatCausalNodes(treatments, outcomes);
        listOfInterest = CausalUtils.concatCausalNodes(listOfInterest, evidenceNodes);
        List<CausalNode> ancestors = CausalUtils.getAncestors(listOfInterest);

        // discard outside graph
        return removeNodesOutside(network, ancestors);
    }



    private static CausalGraph removeNodesOutside(CausalGraph network, List<CausalNode> contributors) {

        // Nodes are removed from a copy, so the input graph's network keeps all its nodes.
        CausalGraph flatGraph = network.copyForNetwork(network.network.copy());

        // remove any nodes not in the contributors from the copy
        for (Node n : network.network.getNodes()) {
            // Iterating the original while removing from the copy avoids changing the collection
            // being iterated. Nodes in the copy are matched by name.
            if (contributors.contains(new CausalNode(n)) == false) {
                flatGraph.network.getNodes().remove(flatGraph.network.getNodes().get(n.getName(), true));
            }
        }

        // Role lists are remapped so they refer to the copy's nodes rather than the input's.
        flatGraph.nodes = CausalGraph.remapNodes(network.nodes, flatGraph.network);
        flatGraph.exposures = CausalGraph.remapNodes(network.exposures, flatGraph.network);
        flatGraph.conditioningNodes = CausalGraph.remapNodes(network.conditioningNodes, flatGraph.network);
        return flatGraph;
    }



    /**
     * Identifies adjustment sets for the provided treatments and outcomes.
     * This method returns one or more possible adjustment sets.
     *
     * @param treatments            The treatments under analysis.
     * @param outcomes              The outcomes under analysis.
     * @param nonTreatmentEvidence  Any other {@link CausalNode} evidence.
     * @param options               {@link BackdoorCriterionOptions} controlling the identification of valid adjustment sets.
     * @return An {@link IdentificationOutput} object indicating backdoor criterion results.
     */
    @Override
    public final IdentificationOutput identify(List<CausalNode> treatments, List<CausalNode> outcomes,
                                               List<CausalNode> nonTreatmentEvidence, IdentificationOptions options) {

        if (options == null) {
            throw new NullPointerException("options");
        }


        // Any other IdentificationOptions type is rejected, since the maximum number of sets is
        // read from BackdoorCriterionOptions.
        BackdoorCriterionOptions opts = options instanceof BackdoorCriterionOptions ? (BackdoorCriterionOptions)options : null;

        if (opts == null) {
            throw new IllegalArgumentException("options must be of type ["+ BackdoorCriterionOptions.class+"].");
        }


        // Unobserved nodes are recomputed from the network on every call.
        List<CausalNode> unobserved = CausalUtils.getUnobservedNodes(getNetwork());

        CausalArgumentChecks.checkCausalArguments(getNetwork(), treatments, outcomes, unobserved, nonTreatmentEvidence, false, true);

        CausalGraph temporalModel = new CausalGraph(getNetwork(), treatments, outcomes, unobserved);

        // Both lists are empty, so neither candidate branch in the find methods runs from this
        // entry point.
        List<CausalNode> adjustmentSetNodes = new ArrayList<CausalNode>();
        List<CausalNode> allowedExclusions = new ArrayList<CausalNode>();

        // A newly built graph is expected to be unlocked. The total-effect path calls
        // intermediateNodes, which throws on a locked graph.
        if (temporalModel.locked == true) {
            throw new IllegalStateException();
        }

        List<AdjustmentSet> adjustmentSet = null;
        // Only TOTAL and DIRECT are handled; any other kind throws UnsupportedOperationException.
        switch (options.getCausalEffectKind()) {
            case TOTAL:
                adjustmentSet = findTotalEffectSets(temporalModel, nonTreatmentEvidence, adjustmentSetNodes, allowedExclusions , opts.getMaximumAdjustmentSets());
                break;
            case DIRECT:
                adjustmentSet = findDirectEffectSets(temporalModel, nonTreatmentEvidence, adjustmentSetNodes, allowedExclusions , opts.getMaximumAdjustmentSets());
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return new BackdoorCriterionOutput(adjustmentSet);
    }

    @Override
    public final void validate(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence, ValidationOptions options) {


        if (options == null) {
            throw new NullPointerException("options");
        }

        // Validation needs BackdoorValidationOptions, because the adjustment set to test is read
        // from it.
        BackdoorValidationOptions opts = options instanceof BackdoorValidationOptions ? (BackdoorValidationOptions)options : null;

        if (opts == null) {
            throw new IllegalArgumentException("options must have type "+ BackdoorValidationOptions.class+".");
        }

        // The adjustment set is checked against treatments and evidence before the network checks.
        // The string names the option in error messages.
        CausalArgumentChecks.checkAdjustmentSet(treatments, nonTreatmentEvidence, opts.getAdjustmentSet(), "options.AdjustmentSet");

        List<CausalNode> unobserved = CausalUtils.getUnobservedNodes(getNetwork());

        CausalArgumentChecks.checkCausalArguments(getNetwork(), treatments, outcomes, unobserved, nonTreatmentEvidence, false, true);

        // Duplicate adjustment nodes collapse into one entry.
        HashSet<CausalNode> observedNodes = new HashSet<CausalNode>(CausalUtils.toCausalNodes(opts.getAdjustmentSet()));

        // no nodes may appear in multiple categories in the model shown.
        CausalArgumentChecks.checkNodeSubset(observedNodes, treatments, "treatments");
        // The adjustment set may not overlap the treatments, the outcomes or the unobserved nodes.
        CausalArgumentChecks.checkNodeSubset(observedNodes, outcomes, "outcomes");
        CausalArgumentChecks.checkNodeSubset(observedNodes, unobserved, "unobserved");

        CausalGraph temporalModel = new CausalGraph(getNetwork(), treatments, outcomes, unobserved);

        CausalGraph filteredNetwork;
        String graphType;
        switch (options.getCausalEffectKind()) {
            case TOTAL:
                // For a total effect, the adjustment set may not hold intermediate nodes or their
                // descendants. It is then tested on the proper backdoor graph.
                checkTotalEffectIntermediates(temporalModel, observedNodes, true);
                graphType = "proper backdoor graph";
                filteredNetwork = CausalGraph.convertToBackdoorGraph(temporalModel);

                break;
            case DIRECT:
                // For a direct effect, the common exposure nodes are checked against the
                // adjustment set, and the test uses the indirect graph.
                List<CausalNode> commonExposureNodes = commonNodes(temporalModel);
                checkNoDescendantAdjustment(commonExposureNodes, observedNodes, true);
                graphType = "indirect graph";

                filteredNetwork = CausalGraph.convertToIndirectGraph(temporalModel);
                break;
            default:
                throw new UnsupportedOperationException("Effect kind ["+options.getCausalEffectKind()+"] not supported.");
        }

        // then condition network on the evidence and the adjustment set
        DefaultEvidence finalEvidence = new DefaultEvidence(filteredNetwork.network);
        // Variables are matched by name in the converted graph. Only which variables are set
        // matters, because d-separation depends on structure alone, not on the value 0.0.
        for (CausalNode node : nonTreatmentEvidence) {
            for (Variable v : node.getNode().getVariables()) {

                finalEvidence.set(filteredNetwork.network.getVariables().get(v.getName(), true), 0.0, node.getTime());
            }
        }

        for (CausalNode n : CausalUtils.toCausalNodes(opts.getAdjustmentSet())) {
            for (Variable v : n.getNode().getVariables()) {

                finalEvidence.set(filteredNetwork.network.getVariables().get(v.getName(), true), 0.0, n.getTime());
            }
        }

        DSeparationOptions dSeparationOptions = new DSeparationOptions();

        // Tests the converted graph's nodes against its exposures, given the evidence plus the
        // adjustment set.
        DSeparationOutput dSeparationOutput = DSeparation.calculate(filteredNetwork.network, CausalUtils.toNodes(filteredNetwork.nodes), CausalUtils.toNodes(filteredNetwork.exposures), finalEvidence, dSeparationOptions);

        // A single D_CONNECTED result fails the whole validation.
        for (DSeparationTestResult t : dSeparationOutput.getTestResults()) {
            if (t.getCategory() == DSeparationCategory.D_CONNECTED) {
                throw new ValidationException("Adjustment set does not d-separate treatments and outcomes, given the evidence, in the "+graphType+".");
            }
        }
    }

    /** Returns a value indicating if the adjustment set for the backdoor criterion is valid.
     *
     * @param treatments            The treatment nodes under analysis.
     * @param outcomes              The outcome nodes under analysis.
     * @param nonTreatmentEvidence  Any other {@link CausalNode} evidence.
     * @param options               {@link ValidationOptions} containing the adjustment set.
     * @return {@code true} when the adjustment set is valid, otherwise {@code false}.
     */
    @Override
    public final boolean isValid(List<CausalNode> treatments, List<CausalNode> outcomes, List<CausalNode> nonTreatmentEvidence, ValidationOptions options) {
        // Only ValidationException maps to false; argument errors still throw.
        try {
            validate(treatments, outcomes, nonTreatmentEvidence, options);
        } catch (ValidationException ex) {
            return false;
        }
        return true;
    }
}
