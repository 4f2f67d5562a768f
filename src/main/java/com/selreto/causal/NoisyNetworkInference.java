/*
 * Answers queries on a network with noisy nodes by running them on a private copy in which every
 * noisy node is expanded into ordinary nodes. The constructor builds the copy, the node and
 * variable maps between the two networks, and an inference engine over the copy. A monitor resets
 * all of these on any change to the network, and the next query rebuilds them. A query maps the
 * caller's evidence, base evidence, options and query distributions onto the copy, runs there,
 * copies the results back and finishes with the caller's bookkeeping. With no noisy nodes the copy
 * is the network itself, and a query returns false without running.
 */
package com.selreto.causal;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.Holder;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryBookkeeper;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class NoisyNetworkInference {

    private Network originalNetwork;
    private Network internalNetwork;
    /**
     * Maps each node of the original network to the node at the same index in the copy; it is null
     * when there are no noisy nodes and after a reset.
     */
    private Map<Node,Node> nodeMap;
    /**
     * Holds both directions, original variable to copy and copy to original, so one map serves to
     * map evidence in and results back.
     */
    private Map<Variable,Variable> variableMap;
    /**
     * Expansion record of each noisy node, keyed by the original node.
     */
    private Map<Node,NoisyNodeExpansion> noisyNodeExpansions;
    private InferenceFactory inferenceFactory;
    /**
     * Engine over the internal copy; it stays null while the copy is the original network.
     */
    private Inference inference;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final NetworkInvalidator monitor;

    /**
     * Both arguments are required. The monitor is attached before the first build, so later
     * changes to the network invalidate what is built here.
     */
    public NoisyNetworkInference(Network network, InferenceFactory inferenceFactory)
    {
        if (network == null || inferenceFactory == null)
            throw new NullPointerException();
        this.inferenceFactory = inferenceFactory;
        this.originalNetwork = network;

        monitor = new NetworkInvalidator(network, this);

        ensureInternalNetwork();

    }

    /**
     * Builds only when the internal network is null, at first or after a reset; otherwise the
     * existing copy, maps and engine are reused.
     */
    private void ensureInternalNetwork()
    {
        if (internalNetwork == null)
        {
            buildInternalNetwork();
        }
    }

    /**
     * Returns false, leaving the evidence and output alone, when the network has no noisy nodes;
     * otherwise it queries the internal copy and returns true. The node-info map in refNodeInfoMap
     * may be replaced by the bookkeeping. The finally block writes the latest value back even when
     * the query throws.
     */
    public final boolean queryWithEvidence(
            Inference originalInference,
            Evidence evidence,
            QueryOptions options,
            QueryOutput output,
            boolean copyValues,
            Ref<Map<Node,TopologicalSortNodeInfo>> refNodeInfoMap)
            throws InconsistentEvidenceException {
        var nodeInfoMap = refNodeInfoMap.value;
        try {
            ensureInternalNetwork();

            var originalDistributions = originalInference.getQueryDistributions();

            if (internalNetwork == originalNetwork) {
                return false;
            }

            // mapEvidence clears the engine's evidence first, so evidence from an earlier query
            // does not carry over.
            mapEvidence(evidence, inference.getEvidence());
            // The base evidence is mapped the same way, so the internal engine compares the
            // distributions that ask for it.
            var baseEvidence = originalInference.getBaseEvidence();
            // A null base evidence is passed on as null. Otherwise it is mapped into a fresh
            // evidence object on the internal network, not into the engine's own evidence.
            inference.setBaseEvidence(baseEvidence == null ? null : mapEvidence(baseEvidence, new DefaultEvidence(internalNetwork)));

            // Uses variableMap to pair the caller's query distributions with the engine's before
            // the query runs.
            ContextStack.cloneDistributions(originalDistributions, inference.getQueryDistributions(), variableMap);

            // Options that name nodes are rewritten to the internal nodes; the caller's unchanged
            // options are what the bookkeeping below receives.
            inference.query(mapOptions(options), output);

            // After the query, the results go from the engine's distributions back to the caller's
            // through the same variable map.
            ContextStack.copyDistributions(originalDistributions, inference.getQueryDistributions(), variableMap);

            // Runs on the caller's distributions, after they have received the copied results.
            CausalUtils.adjustZeroProbabilityGaussians(originalInference.getQueryDistributions());

            // QueryBookkeeper.execute takes a Holder, so the map is wrapped here and read back
            // from it afterwards.
            var ref = new Holder<Map<Node,TopologicalSortNodeInfo>>(nodeInfoMap);

            QueryBookkeeper.execute(originalInference,options,output,ref);

            nodeInfoMap = ref.value;

        } finally {
            refNodeInfoMap.value = nodeInfoMap;
        }
        return true;
    }

    /**
     * Clears the internal evidence, then sets on it, through the variable map, the evidence the
     * original network has. Returns the internal evidence.
     */
    private Evidence mapEvidence(Evidence evidence, Evidence internalEvidence)
    {
        var internalVariableMap = variableMap;

        internalEvidence.clear();

        // Sized to the number of variables with evidence. When that is zero, nothing is read and
        // the internal evidence stays cleared.
        Variable[] variablesWithEvidence = new Variable[evidence.size()];

        if (variablesWithEvidence.length > 0) {
            evidence.getVariables(variablesWithEvidence);
            for (int varIndex = 0; varIndex < variablesWithEvidence.length; varIndex++) {
                var variable = variablesWithEvidence[varIndex];
                // The map holds both directions, so an original variable yields its counterpart in
                // the copy here.
                var internalVariable = internalVariableMap.get(variable);
                // Temporal variables carry evidence per time slice, and every slice from 0 to the
                // maximum is visited: a max time of 2 visits slices 0, 1 and 2.
                if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    var maxTime = evidence.getMaxTime(variable);
                    for (int time = 0; time <= maxTime; time++) {
                        var evidenceType = evidence.getEvidenceTypes(variable, time);

                        switch (evidenceType.getEvidenceType()) {
                            case HARD:
                            {
                                var state = evidence.get(variable, time);
                                // The intervention type is passed along, so an intervention on the
                                // original stays an intervention on the copy.
                                internalEvidence.set(internalVariable, state, time, evidenceType.getInterventionType());
                                break;
                            }
                            case SOFT: {

                                // One likelihood slot per state of the original variable, filled
                                // for this slice.
                                var stateLikelihoods = new double[variable.getStates().size()];
                                evidence.getStates(variable, stateLikelihoods, time);
                                internalEvidence.setStates(internalVariable, stateLikelihoods, time);
                                break;
                            }
                            // A slice without evidence is skipped. Any other type throws.
                            case NONE:
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                } else {
                    // A non-temporal variable listed by the evidence must carry hard or soft
                    // evidence; NONE or any other type reaches the default branch and throws.
                    var evidenceType = evidence.getEvidenceTypes(variable);

                    switch (evidenceType.getEvidenceType()) {

                        case HARD: {
                            var state = evidence.get(variable);
                            internalEvidence.set(internalVariable, state, null, evidenceType.getInterventionType());
                            break;
                        }
                        case SOFT: {
                            var stateLikelihoods = new double[variable.getStates().size()];
                            evidence.getStates(variable, stateLikelihoods);
                            internalEvidence.setStates(internalVariable, stateLikelihoods);
                            break;
                        }
                        default:
                            throw new IllegalStateException();
                    }
                }
            }
        }
        return internalEvidence;
    }

    /**
     * Returns a copy of causal options whose node sets name the internal network's nodes, as the
     * evidence and query distributions do; the caller's options are left unchanged. Other options
     * name no nodes and are returned as they are.
     */
    private QueryOptions mapOptions(QueryOptions options)
    {
        if (options instanceof BackdoorQueryOptions)
        {
            var from = (BackdoorQueryOptions) options;
            var mapped = new BackdoorQueryOptions();
            // Shared settings are copied first, then each node set is replaced by its mapped form.
            CausalUtils.copyQueryOptions(from, mapped);
            mapped.setAdjustmentSetOverride(mapNodes(from.getAdjustmentSetOverride(), AdjustmentSetNode::new, AdjustmentSet::new));
            return mapped;
        }
        if (options instanceof DisjunctiveCauseQueryOptions)
        {
            var from = (DisjunctiveCauseQueryOptions) options;
            var mapped = new DisjunctiveCauseQueryOptions();
            CausalUtils.copyQueryOptions(from, mapped);
            mapped.setCausesOfTreatmentsOrOutcomes(mapNodes(from.getCausesOfTreatmentsOrOutcomes(), DisjunctiveCauseSetNode::new, DisjunctiveCauseSet::new));
            mapped.setAdjustmentSet(mapNodes(from.getAdjustmentSet(), AdjustmentSetNode::new, AdjustmentSet::new));
            return mapped;
        }
        if (options instanceof FrontDoorQueryOptions)
        {
            var from = (FrontDoorQueryOptions) options;
            var mapped = new FrontDoorQueryOptions();
            CausalUtils.copyQueryOptions(from, mapped);
            // The setter refuses null, so an unset override stays unset.
            if (from.getFrontDoorNodesOverride() != null)
            {
                mapped.setFrontDoorNodesOverride(mapNodes(from.getFrontDoorNodesOverride(), FrontDoorSetNode::new, FrontDoorSet::new));
            }
            // mapNodes returns null for a null set, so an unset XZ or ZY override reaches its
            // setter as null.
            mapped.setAdjustmentSetXZOverride(mapNodes(from.getAdjustmentSetXZOverride(), AdjustmentSetNode::new, AdjustmentSet::new));
            mapped.setAdjustmentSetZYOverride(mapNodes(from.getAdjustmentSetZYOverride(), AdjustmentSetNode::new, AdjustmentSet::new));
            return mapped;
        }
        return options;
    }

    /**
     * Builds the set of the internal network's nodes (at the same times) that the given set names,
     * or returns null for a null set.
     */
    private <I, S> S mapNodes(NodeSet set, BiFunction<Node, Integer, I> newItem, Function<List<I>, S> newSet)
    {
        if (set == null)
        {
            return null;
        }
        var items = new ArrayList<I>();
        // Items keep the set's order. For example, {(A,0), (B,2)} becomes [newItem(A',0),
        // newItem(B',2)], where A' and B' are the internal nodes mapped from A and B; newSet then
        // wraps that list.
        for (var item : set.getNodes())
        {
            items.add(newItem.apply(nodeMap.get(item.getNode()), item.getTime()));
        }
        return newSet.apply(items);
    }

    private void buildInternalNetwork()
    {
        var nodes = this.originalNetwork.getNodes();

        var noisyNodes = new ArrayList<Node>();

        // Collects every node whose noisy type is not NONE.
        for (var i = 0; i < nodes.size(); i++)
        {
            var next = nodes.get(i);
            if (next.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                noisyNodes.add(next);
            }
        }

        // Without noisy nodes the original network is used directly, and the maps and engine stay
        // null; queryWithEvidence returns before it would need them.
        if (noisyNodes.size() == 0)
        {
            this.internalNetwork = this.originalNetwork;
            return;
        }

        // The copy is flagged internal before any of its nodes are changed.
        this.internalNetwork = this.originalNetwork.copy();
        this.internalNetwork.setIsInternal(true);

        this.nodeMap = new HashMap<Node, Node>();
        this.variableMap = new HashMap<Variable, Variable>();

        // Nodes are paired by index, which relies on the copy listing nodes in the same order as
        // the original.
        for (var i = 0; i < this.originalNetwork.getNodes().size(); i++)
        {
            var sourceNode = this.originalNetwork.getNodes().get(i);
            var targetNode = this.internalNetwork.getNodes().get(i);
            this.nodeMap.put(sourceNode,targetNode);

        }

        // Each variable is entered in both directions, original to copy and copy to original.
        for (var i = 0; i < this.originalNetwork.getVariables().size(); i++)
        {
            var sourceVariable = this.originalNetwork.getVariables().get(i);
            var targetVariable = this.internalNetwork.getVariables().get(i);
            this.variableMap.put(sourceVariable,targetVariable);
            this.variableMap.put(targetVariable,sourceVariable);
        }

        this.noisyNodeExpansions = new HashMap<>();

        // Each expansion changes the copy only, adding nodes and links to it. It runs after the
        // maps are filled, so the nodes it adds have no map entries.
        for (var noisyNode : noisyNodes)
        {
            var copy = this.nodeMap.get(noisyNode);
            var noisyNodeExpansion = NoisyNodeExpander.expandNoisyNode(copy);
            this.noisyNodeExpansions.put(noisyNode,noisyNodeExpansion);
        }

        // The engine is created last, so it is built over the expanded structure.
        this.inference = this.inferenceFactory.createInferenceEngine(this.internalNetwork);

    }

    /**
     * Drops the copy, maps and engine; the next ensureInternalNetwork call rebuilds them from the
     * current network. The monitor calls this on every change.
     */
    public final void reset()
    {
        this.internalNetwork = null;
        this.nodeMap = null;
        this.variableMap = null;
        this.inference = null;

    }
}
