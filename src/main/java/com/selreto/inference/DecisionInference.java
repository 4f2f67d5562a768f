/*
 * Finds decision policies for a network containing decision and utility variables by single policy
 * updating. On each query, prepare builds or reuses cached state: a copy of the network, decision
 * variables grouped by topological depth, and a common leaf utility. For the light algorithm with
 * several utilities it also builds a second copy with that leaf utility removed. query moves
 * decision evidence into a separate policy evidence set. inferDecisionPolicies then queries each
 * group against the leaf utility and replaces every decision's table with a 0/1 policy favouring
 * the state with the highest expected utility, repeating until nothing changes or 100 rounds pass.
 * A final queryOnce answers the caller's query distributions, and reset, which the network monitor
 * calls on any change, forces the next query to rebuild everything.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DecisionInference {

    /**
     * Network being solved; it is never changed here, since all inference runs on copies held in
     * state.
     */
    private Network network;
    /**
     * Cached per-network data; null until the first prepare and again after reset.
     */
    private TableSet state;

    /**
     * Second network copy for the light algorithm; prepare leaves it null unless the light
     * algorithm runs with more than one utility.
     */
    private SyntaxFacts leafPolicyState;
    /**
     * Algorithm as requested on the previous prepare, compared by identity to decide whether the
     * cache can be reused.
     */
    private DecisionAlgorithm lastAlgorithm = null;
    /**
     * Creates the child inference engines and the query options passed to them.
     */
    private InferenceFactory factory;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final NetworkChangeInvalidator monitor;

    /**
     * A null network throws at once, but the factory is stored unchecked and first used inside
     * prepare.
     */
    public DecisionInference(Network network, InferenceFactory factory){
        if (network == null){
            throw new NullPointerException();
        }
        this.factory = factory;
        this.network = network;
        // Registering here means any later change to the network clears the cache through reset.
        monitor = new NetworkChangeInvalidator(network, this);

    }

    /**
     * Maps DEFAULT to the light algorithm and returns every other value unchanged, including NONE.
     */
    private static DecisionAlgorithm resolveAlgorithm(DecisionAlgorithm algorithm){
        if (algorithm == DecisionAlgorithm.DEFAULT){
            return DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT;
        }
        return algorithm;
    }

    /**
     * Throws only when no common leaf utility was found; any non-null variable passes.
     */
    private static void requireCommonUtilityDescendant(Variable leafUtility){
        if (leafUtility == null){
            throw new IllegalStateException("Decision graphs with multiple utility nodes must have a common descendant that is also a utility node.  To fix this, add an additional utility variable that is the child of all existing leaf utility variables.");
        }
    }

    /**
     * Needs a non-trivial prepare first, because it reads decisionGroups, utilities,
     * initialPolicies and inference from state, and these are left null when the graph is trivial.
     */
    private void inferDecisionPolicies(QueryOptions childOptions, QueryOutput childOutput, DecisionAlgorithm algorithm) throws InconsistentEvidenceException{

        algorithm = resolveAlgorithm(algorithm);

        // With zero or one utility prepare builds no leaf-policy copy, so the light algorithm
        // would have no second network to query; it runs as the full algorithm instead.
        if (algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && atMostOne(state.utilityCount)){
            algorithm = DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL;
        }

        // The full algorithm with no decisions has nothing to solve. The light algorithm with no
        // decisions gets through, the loop below ends after one empty round, and only the final
        // query does any work.
        if (state.decisionGroups.size() == 0 && algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL){
            throw new IllegalStateException();
        }

        if (state.utilities.size() == 0){
            throw new IllegalStateException("Decision graphs must have at least one utility variable.");
        }

        // A missing common leaf utility is fatal for every algorithm here, not only for the light
        // case checked in prepare.
        if (state.leafUtility == null){
            requireCommonUtilityDescendant(state.leafUtility);
        }

        // Indexed like decisionGroups and initialPolicies: first by group, then by position within
        // the group.
        DistributionHelper[][] helpers = new DistributionHelper[state.decisionGroups.size()][];

        for(int i = 0;i<state.decisionGroups.size();i++){
            List<Variable> group = state.decisionGroups.get(i);
            helpers[i] = new DistributionHelper[group.size()];
            for(int j = 0;j<group.size();j++){
                Variable decision = group.get(j);

                if (decision.getValueType() != VariableValueType.DISCRETE){
                    throw new UnsupportedOperationException("Only discrete decision variables are currently supported.");
                }
                if (decision.getNode().getVariables().size() != 1){
                    throw new UnsupportedOperationException("Multi variable decision nodes not currently supported.");
                }
                if (decision.getNode().getTemporalType() != TemporalType.CONTEMPORAL){
                    throw new UnsupportedOperationException("Only contemporal decision nodes are currently supported.");
                }

                // temporary CLGaussian to scope parents
                Distribution gaussianDistribution = decision.getNode().getDistribution();
                // The new joint covers the decision node's family plus the leaf utility. The
                // decision goes in as tail and its parents as head, so the query returns each
                // family row's probability together with the utility's mean for that row.
                List<VariableContext> head = new ArrayList<VariableContext>();
                List<VariableContext> parentContexts = new ArrayList<VariableContext>();
                VariableContext decisionContextTail = null;
                for(VariableContext vc : gaussianDistribution.getSortedVariables()){
                    boolean isThis = decision == vc.getVariable();
                    VariableContext newVc = new VariableContext(vc.getVariable(), vc.getTime(), isThis ? HeadTail.TAIL : HeadTail.HEAD);
                    if (isThis){
                        decisionContextTail = newVc;
                        head.add(newVc);
                    }else{
                        head.add(newVc);
                        parentContexts.add(newVc);
                    }
                }
                // computeExpectedPolicy relies on this order. It reads numDecisionStates
                // consecutive iterator steps as one parent configuration, which works only when
                // the decision varies fastest.
                parentContexts.add(decisionContextTail); // tail last
                head.add(new VariableContext(state.leafUtility, HeadTail.HEAD));

                CLGaussian gaussian = new CLGaussian(head);

                // A table of ones with zeros where hard evidence on a decision rules a state out;
                // it limits which states a policy may choose.
                Distribution allowed = createPolicyDistribution(decision.getNode(), this.state.policyEvidence);

                helpers[i][j] = new DistributionHelper(decision, state.initialPolicies.get(i).get(j), gaussian, parentContexts, allowed);
                // Installs a starting policy on each decision before any query runs.
                applyPolicy(helpers[i][j]);
            }
        }

        // Only the gaussians added for the group being processed may be queried, so leftovers are
        // removed first.
        state.inference.getQueryDistributions().clear();
        boolean success = true;
        int i = 0;
        // One pass is one round. Groups are visited from the last (deepest) to the first. Within a
        // group, every member's gaussian is registered, one query is run, and then all members are
        // updated together.
        while(true){

            success = true;                    

            for(int j = helpers.length - 1;j >= 0;j--){
                DistributionHelper[] group = helpers[j];
                Distribution[] distributions = new Distribution[group.length];
                for(int k = group.length - 1; k >= 0 ; k--){

                    DistributionHelper helper = group[k];

                    // Copy of the policy left by the previous round, taken before applyPolicy
                    // overwrites it; convergence is judged against this copy.
                    distributions[k] = helper.getVariable().getNode().getDistribution().copy();
                    // Resets the decision to a spread over its allowed states before querying. A
                    // 0/1 policy from the previous round would give the other states zero
                    // probability, and computeExpectedPolicy scores zero-probability rows as 0.
                    applyPolicy(helper);

                    CLGaussian gaussian = helper.getGaussian();

                    state.inference.getQueryDistributions().add(gaussian);

                    // query sets NONE on childOptions; any other value here would make the child
                    // engine run decision inference again, so it is refused.
                    if (childOptions.getDecisionAlgorithm() != DecisionAlgorithm.NONE){
                        throw new IllegalStateException();
                    }

                }
                // One query per group answers the gaussians of all its members at once.
                queryOnce(childOptions, childOutput, algorithm);
                state.inference.getQueryDistributions().clear();

                for(int k = 0; k < group.length; k++){
                    DistributionHelper helper = group[k];

                    Distribution d = computeExpectedPolicy(helper, this.state.leafUtility);

                    // Any single cell that differs in any decision marks the round as unconverged.
                    // The comparison is exact, which works for these 0/1 tables.
                    if (differs(distributions[k], d)){
                        success = false;
                    }
                    helper.getVariable().getNode().setDistribution(d);
                }

            }
            
            i++;

            // For example, if round 3 changes nothing, i is 3 here and the loop stops. After 100
            // rounds with changes it stops unconverged, and the check below throws.
            if (success){
                break;
            }else if (i >= 100){
                break;
            }
        }

        if (!success){
            throw new IllegalStateException("Decision inference did not converge.");
        }

        // Leaves the engine's query list empty so that query can register the caller's
        // distributions on it.
        state.inference.getQueryDistributions().clear();

    }

    /**
     * Runs one child inference. The full algorithm queries the main copy directly. The light
     * algorithm first mirrors every decision's current table into the leaf-policy copy and then
     * computes the leaf utility through CallStackScope.
     */
    private void queryOnce(QueryOptions childOptions, QueryOutput childOutput, DecisionAlgorithm algorithm) throws InconsistentEvidenceException{

        algorithm = resolveAlgorithm(algorithm);

        // Same downgrade as in inferDecisionPolicies; without it, leafPolicyState would be null in
        // the light branch when there is at most one utility.
        if (algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && atMostOne(state.utilityCount)){
            algorithm = DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL;
        }      

        switch (algorithm) {

            case NONE:
                throw new IllegalStateException();
            case DEFAULT:
                throw new IllegalStateException();
            case SINGLE_POLICY_UPDATING_FULL:
                state.inference.query(childOptions, childOutput);
                break;
            case SINGLE_POLICY_UPDATING_LIGHT:
                for(List<Variable> group : state.decisionGroups){
                    for(Variable decision : group){
                        
                        // UPDATE decisions
                        Node ourNode = decision.getNode();
                        // Node in the leaf-policy copy that corresponds to this decision node in
                        // the main copy.
                        Node theirNode = leafPolicyState.networkCopy.getNodeMap().get(ourNode);
                        

                        for(Map.Entry<NodeDistributionKey, Distribution> entry : ourNode.getDistributions().entrySet()){
                            NodeDistributionKey key = entry.getKey();
                            Distribution distribution = entry.getValue();

                            // Experience and fading tables cannot be mirrored into the second
                            // copy, so a decision that has them is refused.
                            if (ourNode.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) != null){
                                throw new UnsupportedOperationException();
                            }
                            if (ourNode.getDistributions().get(key, NodeDistributionKind.FADING) != null){
                                throw new UnsupportedOperationException();
                            }

                            // The key's related node is translated into the leaf-policy copy
                            // through the node map; a null related node stays null.
                            NodeDistributionKey theirKey = new NodeDistributionKey(key.getOrder(), key.getRelatedNode() == null ? null : leafPolicyState.networkCopy.getNodeMap().get(key.getRelatedNode())   );
                            Distribution theirDistribution = theirNode.newDistribution(theirKey);

                            // Fills the fresh distribution with our node's table values,
                            // translating variables through the copy's variable map.
                            CallStackScope.copyTableValues(ourNode.getDistribution(), theirDistribution, leafPolicyState.networkCopy.getVariableMap());

                            theirNode.getDistributions().set(theirKey, theirDistribution);                            

                        }

                    }

                }

                CallStackScope.queryLeafUtilities(this.state.leafUtility, this.leafPolicyState.linkNodes, this.state.inference.getQueryDistributions(), this.leafPolicyState.inference, this.leafPolicyState.networkCopy.getVariableMap(), childOptions, childOutput);

                break;
            default:
                throw new UnsupportedOperationException();

        }

    }

    /**
     * Rebuilds state when none exists or when the requested algorithm differs from the last one.
     * The raw values are compared, so moving from DEFAULT to the light algorithm rebuilds even
     * though both resolve the same way.
     */
    private void prepare(DecisionAlgorithm algorithm){

        boolean reset;
        if (lastAlgorithm != null && algorithm == lastAlgorithm){
            reset = false;
        }else{
            reset = true;
        }

        if (state == null || reset){            

            DecisionAlgorithm resolved = resolveAlgorithm(algorithm);            

            // A fresh state replaces the old one, and the leaf-policy copy is dropped with it, so
            // nothing from a previous algorithm survives.
            state = new TableSet();
            leafPolicyState = null;                    

            List<Variable> decisionVariables = new ArrayList<Variable>();
            List<Variable> utilityVariables = new ArrayList<Variable>();

            // Counts are taken on the original network so that isTrivial can be decided before any
            // copy is made.
            for(int i = 0;i<network.getVariables().size();i++){
                Variable v = network.getVariables().get(i);
                if (v.getKind() == VariableKind.DECISION){
                    decisionVariables.add(v);
                }else if (v.getKind() == VariableKind.UTILITY){
                    utilityVariables.add(v);
                }
            }

            state.decisionCount = decisionVariables.size();
            state.utilityCount = utilityVariables.size();   

            // For a trivial graph only the counts are set. query returns false right after prepare
            // in that case, so the null fields are never read.
            if (!isTrivial(state.decisionCount, state.utilityCount, resolved)){

                // copy of the network
                state.networkCopy = new NetworkCopy(network);

                // create state

                state.decisionGroups = new ArrayList<List<Variable>>();
                state.utilities = new ArrayList<Variable>();
                state.initialPolicies = new ArrayList<List<Distribution>>();

                // Sorts the copy, so grouped decisions and utilities are the copy's variables, not
                // the caller's.
                TopologicalSortNodeInfo[] networkDiagram = TopologicalSort.sortWithDepth(state.networkCopy.getNetwork());

                Integer lastMinDepth = null;
                List<Variable> decisionGroup = null;
                List<Distribution> policyGroup = null;

                for(int i = 0;i<networkDiagram.length;i++){
                    TopologicalSortNodeInfo data = networkDiagram[i];
                    for(int j = 0;j<data.getNode().getVariables().size();j++){
                        Variable v = data.getNode().getVariables().get(j);
                        if (v.getKind() == VariableKind.DECISION){
                            if (v.getNode().getVariables().size() != 1){
                                throw new UnsupportedOperationException("Multi variable decision nodes not currently supported.");
                            }
                            // Consecutive decisions in sort order that share a minimum depth form
                            // one group. For example, decisions at depths 0, 0, 2 give the groups
                            // [d1, d2] and [d3]. Only the previous decision's depth is compared,
                            // so a depth that reappears later starts a new group.
                            if (lastMinDepth == null || data.getMinDepth() != lastMinDepth){
                                decisionGroup = new ArrayList<Variable>();
                                policyGroup = new ArrayList<Distribution>();
                                state.decisionGroups.add(decisionGroup);
                                state.initialPolicies.add(policyGroup);
                                lastMinDepth = data.getMinDepth();
                            }
                            decisionGroup.add(v);
                            // Snapshot of the decision's distribution as prepare found it.
                            policyGroup.add(v.getNode().getDistribution().copy()); // initial values
                        }else if (v.getKind() == VariableKind.UTILITY){
                            state.utilities.add(v);
                        }
                    }
                }

                // May be null; the light multi-utility check below and inferDecisionPolicies both
                // refuse a null leaf utility.
                state.leafUtility = CallStackScope.findCommonUtility(state.utilities);

                if (state.leafUtility != null){
                    // if it isn't null, we expect it to be a utility
                    if (state.leafUtility.getKind() != VariableKind.UTILITY){
                        throw new IllegalStateException("The leaf descendant of all utility nodes must also be a utility node.");
                    }

                }                
                // Child engine over the main copy; all policy and final queries run on it.
                state.inference = factory.createInferenceEngine(state.networkCopy.getNetwork());               

                // evidence

                state.policyEvidence = new DefaultEvidence(state.networkCopy.getNetwork());

                // Only the light algorithm with several utilities needs the separate leaf network.
                if (resolved == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && !atMostOne(state.utilityCount)){

                    requireCommonUtilityDescendant(state.leafUtility);

                    // parents can only be utilities at this time

                    for(Link link : state.leafUtility.getNode().getLinksIn()){
                        Node node = link.getFrom();
                        for(Variable parent : node.getVariables()){
                            if (parent.getKind() != VariableKind.UTILITY){
                                throw new UnsupportedOperationException(new StringBuilder().append("The [").append(resolved).append("] algorithm does not currently support leaf utility nodes with non-utility parents.").toString());
                            }
                        }                        
                        // Each parent of the leaf utility must also be a single-variable node.
                        if (node.getVariables().size() > 1){
                            throw new UnsupportedOperationException(new StringBuilder().append("The[").append(resolved).append("] algorithm does not currently support multi-variable parents of the leaf utility.").toString());
                        }
                    }

                    leafPolicyState = new SyntaxFacts();
                    // Copied from the main copy, not the caller's network, so its node and
                    // variable maps translate from the main copy's objects.
                    leafPolicyState.networkCopy = new NetworkCopy(state.networkCopy.getNetwork());

                    ArrayList<Node> utilitiesToRemove = new ArrayList<Node>();

                    Node theirUtility = leafPolicyState.networkCopy.getNodeMap().get(state.leafUtility.getNode()); // our utility should currently be a leaf

                    // Builds the link nodes that queryLeafUtilities later uses to combine the
                    // parents of the leaf utility.
                    leafPolicyState.linkNodes = CallStackScope.createLinkNodes(theirUtility, leafPolicyState.networkCopy.getNetwork(), utilitiesToRemove, new UniqueIdGenerator());

                    // The leaf utility is removed before the engine is created, so the engine sees
                    // the network without it.
                    leafPolicyState.networkCopy.getNetwork().getNodes().remove(theirUtility);                    

                    leafPolicyState.inference = factory.createInferenceEngine(leafPolicyState.networkCopy.getNetwork());

                }

            }

        }

        // Recorded even when nothing was rebuilt, so the next call compares against this request.
        lastAlgorithm = algorithm;

    }

    /**
     * Builds a policy from the allowed table and installs it on the decision node. Entries where
     * the helper's original distribution is zero are forced to zero, and the result is normalized
     * again. For example, with three states where the original has a zero in the middle, the
     * middle entry becomes 0 whatever the allowed table held.
     */
    private static void applyPolicy(DistributionHelper helper){

        Distribution d = helper.getAllowedDistribution().copy();

        Table t = d.getTable();
        t.normalize(true);

        // Each iterator walks its own table in that table's sorted order, so both tables must
        // share size and layout.
        TableIterator dd = new TableIterator(t, t.getSortedVariables());
        TableIterator od = new TableIterator(helper.getOriginalDistribution().getTable(), helper.getOriginalDistribution().getTable().getSortedVariables());

        for(int row = 0;row<t.size();row++){
            boolean valid = od.getValue() > 0;
            if (!valid){
                // zero out invalid entries
                dd.setValue(0);
            }
            dd.increment();
            od.increment();
        }

        // After exactly size increments, both iterators must report row == size; anything else
        // means the tables did not line up.
        if (dd.getRow() != t.size()){
            throw new IllegalStateException();
        }
        if (od.getRow() != t.size()){
            throw new IllegalStateException();
        }

        // now normalize again
        t.normalize(true);

        // Checked before installing, so a continuous decision never receives the new distribution.
        if (d instanceof CLGaussian){
            throw new UnsupportedOperationException("Continuous decision nodes not supported");
        }

        helper.getVariable().getNode().setDistribution(d);

    }

    /**
     * Starts from a table of ones and sets a row to zero when any decision variable in it has hard
     * evidence for a different state. For example, with three states and hard evidence on state 1,
     * the rows for states 0 and 2 become 0. Decisions without evidence keep all rows at 1, and
     * soft or temporal evidence throws.
     */
    private static Distribution createPolicyDistribution(Node decisionNode, DefaultEvidence evidence){
        
        Distribution d = decisionNode.newDistribution();
        Table t = d.getTable();
        t.setAll(1);
        TableIterator ti = new TableIterator(t, t.getSortedVariables());
        // Buffer for the state index of each sorted variable in the current row, filled by
        // getStates.
        int[] r = new int[t.getSortedVariables().size()];

        for(int row = 0;row < t.size(); row++){
            ti.getStates(r);
            for(int i = 0;i<t.getSortedVariables().size();i++){
                VariableContext vc = t.getSortedVariables().get(i);
                if (vc.getVariable().getKind() == VariableKind.DECISION){
                    
                    // any decision variables have evidence applied

                    EvidenceType type = evidence.getEvidenceType(vc.getVariable());

                    switch (type) {

                        case NONE:
                            // ignore
                            break;
                        case HARD:

                            // can be hard evidence

                            Integer observed = evidence.getState(vc.getVariable());

                            // Hard evidence must come with an observed state; a null one is
                            // treated as corrupt evidence.
                            if (observed == null){
                                throw new IllegalStateException();
                            }

                            boolean invalid = observed.intValue() != r[i];
                            if (invalid){
                                // impossible state according to evidence
                                ti.setValue(0);
                            }

                            break;
                        case SOFT:
                            throw new UnsupportedOperationException("Soft/virtual evidence not currently supported on decision variables");
                        case TEMPORAL:
                            throw new IllegalStateException("Temporal decision variables not currently supported");
                        default:
                            throw new UnsupportedOperationException();

                    }
                }
            }
            ti.increment();
        }

        // For a CLGaussian, evidence on continuous decision variables is only checked and refused;
        // only its absence is accepted.
        if (d instanceof CLGaussian){
            // continuous
            for(VariableContext vc : d.getSortedVariables()){

                if (vc.getVariable().getValueType() != VariableValueType.CONTINUOUS || vc.getVariable().getKind() != VariableKind.DECISION){
                    continue;
                }             

                EvidenceType type = evidence.getEvidenceType(vc.getVariable());

                switch (type) {

                    case NONE:
                        // ignore
                        break;
                    case HARD:

                        throw new UnsupportedOperationException("Evidence on continuous decisions not yet supported");
                    case SOFT:
                        throw new UnsupportedOperationException("Soft/virtual evidence not currently supported on decision variables");
                    case TEMPORAL:
                        throw new IllegalStateException("Temporal decision variables not currently supported");
                    default:
                        throw new UnsupportedOperationException();

                }

            }
        }        

        return d;

    }

    /**
     * Exact cell-by-cell comparison that returns true at the first difference. The two arguments
     * must be distinct objects, and the CLGaussian check is reached only when all table cells
     * match.
     */
    private static boolean differs(Distribution d, Distribution d2){

        if (d == d2){
            throw new IllegalStateException();
        }

        Table t = d.getTable();
        Table t2 = d2.getTable();

        for(int i = 0;i<t.size();i++){
            if (t.get(i) != t2.get(i)){
                return true;
            }
        }      

        if (d instanceof CLGaussian){
            throw new UnsupportedOperationException();
        }

        return false;

    }

    /**
     * Turns the queried joint into a 0/1 policy. Each row's weight is probability × mean utility.
     * Within each parent configuration, the allowed state with the largest weight gets 1 and the
     * others 0. For example, weights [2.0, 5.0, 5.0] give [0, 1, 0]: the later tie does not beat
     * the first maximum.
     */
    private static Distribution computeExpectedPolicy(DistributionHelper helper, Variable utility){

        CLGaussian t = helper.getGaussian();
        Distribution output = helper.getVariable().getNode().newDistribution();
        // Position of the utility in the gaussian's continuous head, used to read its mean for
        // each row.
        int index = t.getSortedContinuousHead().indexOf(utility);
        
        if (output instanceof CLGaussian){
            throw new UnsupportedOperationException();
        }else{

            // table

            Table out = output.getTable();

            for(int row = 0;row<out.size();row++){
                // we'll also use output table as tmp workspace
                double p = t.getTable().get(row);
                // A zero-probability row scores 0 instead of multiplying by a mean that carries no
                // weight.
                if (p == 0){
                    out.set(row, 0);
                }else{
                    out.set(row, p * t.getMean(row, index));
                }
            }

            int numDecisionStates = helper.getVariable().getStates().size();

            // ti reads and to writes the same table through separate iterators. Every weight of a
            // configuration is read before to overwrites that configuration with 0/1 values.
            TableIterator ti = new TableIterator(out, helper.getParentContexts());
            TableIterator to = new TableIterator(out, helper.getParentContexts());
            TableIterator allowed = new TableIterator(helper.getOriginalDistribution().getTable(), helper.getParentContexts());

            if (output instanceof CLGaussian){
                throw new UnsupportedOperationException();
            }

            // Assumes the table size is a multiple of the decision's state count: each pass covers
            // one parent configuration.
            for(int row = 0;row<out.size() / numDecisionStates;row++){

                Double p = null;
                Integer decisionState = null;

                for(int i = 0;i<numDecisionStates;i++){

                    // States with a zero in the helper's original distribution are skipped, so
                    // they can never be chosen.
                    boolean valid = allowed.getValue() > 0;
                    if (valid){
                        double v = ti.getValue();

                        if (p == null){
                            p = v;
                            decisionState = i;
                        }else{
                            // greatest

                            if (v > p){
                                p = v;
                                decisionState = i;
                            }

                        }

                    }

                    ti.increment();
                    allowed.increment();

                }

                // If no state is allowed in this configuration, state 0 gets the whole policy.
                if (decisionState == null){
                    decisionState = 0; // need default
                }

                for(int i = 0;i<numDecisionStates;i++){
                    to.setValue(i == decisionState ? 1 : 0);
                    to.increment();
                }

            }

            if (ti.getRow() != t.getTable().size()){
                throw new IllegalStateException();
            }
            if (to.getRow() != t.getTable().size()){
                throw new IllegalStateException();
            }        

        }

        return output;

    }

    /**
     * Returns true when a decision algorithm handled the query. It returns false for NONE and for
     * trivial graphs, leaving map unchanged. map.value is written back in finally, so the caller
     * sees the latest diagram even when an exception escapes.
     */
    public final boolean query(Inference parent, Evidence nativeQueryEvidence, Evidence nativeQueryBaseEvidence, QueryOptions nativeOptions, QueryOutput nativeOutput, boolean queryJT, Holder<Map<Node, TopologicalSortNodeInfo>> map) throws InconsistentEvidenceException{        

        boolean handled = false;

        Map<Node, TopologicalSortNodeInfo> networkDiagram = map.value;

        try{

            switch (nativeOptions.getDecisionAlgorithm()) {

            case SINGLE_POLICY_UPDATING_FULL:
            case DEFAULT:
            case SINGLE_POLICY_UPDATING_LIGHT:

                handled = true;	

                prepare(nativeOptions.getDecisionAlgorithm());

                // isTrivial resolves DEFAULT itself, so the raw option can be passed in.
                if (isTrivial(state.decisionCount, state.utilityCount, nativeOptions.getDecisionAlgorithm())){
                    return false;
                }

                // Only plain sum propagation without base evidence is supported; either condition
                // throws before any evidence is copied.
                if (nativeQueryBaseEvidence != null && nativeQueryBaseEvidence.size() != 0){
                    throw new UnsupportedOperationException("Base evidence not yet supported for decision graphs");
                }

                if (nativeOptions.getPropagation() != PropagationMethod.SUM){
                    throw new UnsupportedOperationException("Inference with decision graphs does not currently support max propagation (MPE).");
                }

                // copy evidence to our state

                CopyUtils.copyEvidence(nativeQueryEvidence, state.inference.getEvidence(), state.networkCopy.getVariableMap());
                // Evidence on the leaf utility is refused because that node does not exist in the
                // leaf-policy copy. All other evidence is copied on so both engines see the same
                // findings.
                if (leafPolicyState != null && !atMostOne(state.utilityCount)){
                    // only valid for multi-utility
                    if (state.inference.getEvidence().getEvidenceType(state.leafUtility) != EvidenceType.NONE){
                        throw new UnsupportedOperationException(new StringBuilder().append("The [").append(DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT).append("] algorithm does not support evidence on the leaf utility node [").append(state.leafUtility.getName()).append("].").toString());
                    }
                    // GLOBAL evidence to the leaf evidence
                    CopyUtils.copyEvidence(state.inference.getEvidence(), leafPolicyState.inference.getEvidence(), leafPolicyState.networkCopy.getVariableMap());
                }

                // global -> policy

                state.policyEvidence.clear();

                // Decision evidence moves out of the main evidence into policyEvidence. There it
                // constrains the allowed policy tables (soft evidence is refused there), and its
                // intervention type is kept.
                for(List<Variable> group : state.decisionGroups){
                    for(Variable decision : group){
                        CopyUtils.copyEvidence(state.inference.getEvidence(), state.policyEvidence, decision, decision);

                        // Once cleared, the decision is governed only by its policy table during
                        // the child queries.
                        state.inference.getEvidence().clear(decision);

                    }
                }

                state.inference.getQueryDistributions().clear();

                // Child options copy the caller's settings but switch decision inference off, so
                // child engines run plain inference and the check in inferDecisionPolicies passes.
                QueryOptions childOptions = factory.createQueryOptions();
                CallStackScope.copyQueryOptions(nativeOptions, childOptions, true);
                childOptions.setDecisionAlgorithm(DecisionAlgorithm.NONE);

                // Both child engines must have no base evidence, matching the caller-side check
                // above.
                if (state.inference.getBaseEvidence() != null){
                    throw new IllegalStateException("Unexpected error. Base evidence is not null.");
                }
                if (leafPolicyState != null){
                    if (leafPolicyState.inference.getBaseEvidence() != null){
                        throw new IllegalStateException("Unexpected error. Base evidence is not null.");
                    }
                }

                // Leaves a converged 0/1 policy on every decision node of the main copy.
                inferDecisionPolicies(childOptions, nativeOutput, nativeOptions.getDecisionAlgorithm());

                // Maps the caller's query distributions onto the main copy's variables, so the
                // final pass computes them under the solved policies.
                CopyUtils.registerQueryDistributions(parent.getQueryDistributions(), state.inference.getQueryDistributions(), state.networkCopy.getVariableMap());

                // final pass for entire graph

                queryOnce(childOptions, nativeOutput, nativeOptions.getDecisionAlgorithm());

                // Copies the answers back onto the caller's distributions through the same
                // variable map.
                CopyUtils.copyQueryResults(parent.getQueryDistributions(), state.inference.getQueryDistributions(), state.networkCopy.getVariableMap());

                CallStackScope.adjustZeroProbabilityGaussians(parent.getQueryDistributions());

                Holder<Map<Node, TopologicalSortNodeInfo>> mapRef = new Holder<Map<Node, TopologicalSortNodeInfo>>(networkDiagram);
                // Bookkeeping may replace the diagram, so the map is passed in a fresh holder and
                // the new value is read back.
                QueryBookkeeper.execute(parent, nativeOptions, nativeOutput, mapRef);
                networkDiagram = mapRef.value;

                break;

            case NONE:
                handled = false;
                break;

            default:
                throw new IllegalArgumentException("Decision algorithm not recognised.");
            }

            return handled;

        }finally{
            map.value = networkDiagram;

        }

    }

    /**
     * Zero and negative counts also count as at most one.
     */
    private static boolean atMostOne(int b){

        if (b <= 1){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Returns true only for no decisions and no utilities, for no decisions under the full
     * algorithm, or for no decisions with exactly one utility under the light one. For example,
     * zero decisions with two utilities under DEFAULT is not trivial, and the leaf utility is
     * still computed.
     */
    private static boolean isTrivial(int numDecisions, int numUtilities, DecisionAlgorithm algorithm){

        algorithm = resolveAlgorithm(algorithm);

        if (numDecisions == 0 && numUtilities == 0){
            return true; // empty graph
        }

        if (numDecisions == 0 && algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL){
            return true;
        }

        if (numDecisions == 0 && algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && numUtilities == 1){
            return true;
        }

        return false;

    }

    /**
     * Clearing state is enough to force a rebuild on the next prepare, whatever lastAlgorithm
     * holds.
     */
    public final void reset(){
        state = null;
        leafPolicyState = null;

    }

}
