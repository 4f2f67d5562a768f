/*
 * Runs approximate discrete inference on an acyclic network by loopy belief propagation. A query
 * first offers the work to delegated runners: noisy distributions, then a causal helper, then a
 * base-evidence decision runner. If none handles it, the engine gathers the enabled query
 * distributions and sizes a grid of per-node, per-time-slice slots up to the latest time named in
 * evidence or queries. It then calls iterateMessages until the largest message change falls within
 * tolerance or an iteration cap is reached. After convergence, propagateMessages folds each
 * answering slot's prior with its messages and marginalizes the result into the requested
 * distribution.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the loopy-belief propagation algorithm, which performs approximate inference
 * by iteratively passing messages around the graph until convergence.
 * 
 * <p>
 * LoopyBeliefInference does not currently support continuous variables, log likelihood or conflict calculations.
 * </p>
 */
public final class LoopyBeliefInference implements Inference {

    /**
     * Tried after the noisy-distribution runner; when it reports success the query returns before
     * any message passing.
     */
    private CausalInferenceHelper clusterQueryRunner;
    private CausalQueryValidator evidenceChecker;
    /**
     * Third runner, given both evidence and base evidence; it is tried only when the cluster
     * helper declines.
     */
    private DecisionInference baseEvidenceQueryRunner;
    /**
     * Non-temporal nodes keep one slot at index 0. A temporal row grows during a query to maxTime
     * + 1 entries, and initialize resets it to one slot.
     */
    private NodeSlot[][] nodeSlots; // first dimension is node index, second is time
    /**
     * Maps a node's index to its rank in topological order; findDistributionNode uses it to break
     * ties toward the later node.
     */
    private int[] topologicalIndex;

    /**
     * Set by markNeedsReset and cleared once a query reaches message passing.
     */
    private boolean resetRequested;

    private Evidence evidence;
    private Evidence baseEvidence;
    private QueryLifecycle lifecycle;

    private QueryDistributionCollection distributionCollection;

    private QueryFunctionCollection functionCollection;

    /**
     * Given the first chance at every query; a true return means it has written the output itself.
     */
    private QueryOutputHandler trialQueryRunner = new QueryOutputHandler(new LoopyBeliefInferenceFactory());

    /**
     * Separate engine on the same network, created the first time a query distribution needs
     * evidence retracted. It is reused afterwards together with its own options and output.
     */
    private LoopyBeliefInference innerInference;
    private LoopyBeliefQueryOptions innerOptions;

    private LoopyBeliefQueryOutput innerOutput;

    /**
     * Created on the first query that completes the message-passing path; it stores the query
     * distributions with the options and base evidence.
     */
    private QueryCache sensitivityCache;

    /**
     * Filled from evidence on each query; values is sized to the network's variable count, and
     * size records how many entries are used.
     */
    private VariableBuffer variableStates;

    /**
     * Scratch lists of variable contexts. scratchCache, receiveCache and tempCache are passed to
     * tryReduce, and all four are cleared when a query ends, whether it returns or throws.
     */
    private VariableContextList sendCache = new VariableContextList(4);

    private VariableContextList receiveCache = new VariableContextList(4);

    private VariableContextList tempCache = new VariableContextList(4);

    private VariableContextList scratchCache = new VariableContextList(4);

    private Network network;

    /**
     * Topology information shared with the delegated runners through Holders. Each runner may
     * replace it, and the returned value is kept for later calls; initialize sets it back to null.
     */
    private Map<Node, TopologicalSortNodeInfo> nodeInfos;

    /**
     * Set by markNeedsRebuild; the next query that reaches message passing calls initialize to
     * rebuild the slots and topological ranks.
     */
    private boolean structureDirty;

    private EvidenceListener listener;

    /**
     * Only raises the flag; the rebuild itself waits until a query reaches message passing.
     */
    final void markNeedsRebuild() {
        structureDirty = true;
    }

    final void markNeedsReset() {
        resetRequested = true;
    }

    /**
     * Initializes a new instance of LoopyBeliefInference with
     * the specified network.
     * 
     * @param network The network on which inference will be performed.
     */
    public LoopyBeliefInference(Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        this.network = network;

        // Each engine starts with its own evidence for this network; setEvidence can replace it.
        evidence = new DefaultEvidence(this.network);

        // The network holds its monitors weakly, so the engine keeps its own.
        listener = new EvidenceListener(this.network, this);

        distributionCollection = new DefaultQueryDistributionCollection(this.network);

        functionCollection = new DefaultQueryFunctionCollection(this.network);

        this.clusterQueryRunner = new CausalInferenceHelper(this.network, new LoopyBeliefInferenceFactory());

        this.evidenceChecker = new CausalQueryValidator(this.network);

        this.baseEvidenceQueryRunner = new DecisionInference(this.network, new LoopyBeliefInferenceFactory());

        // Builds the slots and ranks straight away, so a network that is not a DAG fails at
        // construction with InvalidNetworkException.
        initialize();
        resetRequested = false;
    }

    @Override
    public final Network getNetwork() {
        return network;
    }

    @Override
    public final Evidence getEvidence() {
        return evidence;
    }

    @Override
    public final void setEvidence(Evidence value) {

        // Null is rejected here, unlike setBaseEvidence, which accepts it.
        if (value == null) {
            throw new NullPointerException();
        }

        this.evidence = value;
    }

    @Override
    public final Evidence getBaseEvidence() {
        return baseEvidence;
    }

    @Override
    public final void setBaseEvidence(Evidence value) {

        // Null is allowed. baseEvidence starts as null and is passed on as it stands to the
        // base-evidence runner and the sensitivity cache.
        this.baseEvidence = value;
    }

    /**
     * Rebuilds per-node state from the current network. Each node gets one slot, with time 0 for
     * temporal nodes and a null time otherwise. It also rebuilds the topological ranks and an
     * evidence buffer sized to the variable count, and it clears nodeInfos and the dirty flag.
     */
    private void initialize() {

        // Slot layout and the tie-breaking in findDistributionNode rely on a topological order, so
        // a cyclic graph is rejected before any slot is built.
        if (!network.isDag()) {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }

        int nodeCount = network.getNodes().size();

        this.nodeSlots = new NodeSlot[nodeCount][];

        for (int i = 0; i < nodeCount; i++) {

            Node node = network.getNodes().get(i);

            this.nodeSlots[i] = new NodeSlot[1];

            // Temporal nodes start with only slice 0; later slices are added on demand in query.
            this.nodeSlots[i][0] = new NodeSlot(network.getNodes().get(i), node.getTemporalType() == TemporalType.TEMPORAL ? 0 : null);
        }

        // index nodes in a topologically sorted list
        Node[] topologicalIndexes = TopologicalSort.sort(this.network);

        this.topologicalIndex = new int[nodeCount];

        for (int i = 0; i < nodeCount; i++) {

            Node node = topologicalIndexes[i];

            // Inverts the sorted array. For example, if sort returns [C, A, B] and the node
            // indexes are A=0, B=1, C=2, the ranks become A→1, B→2, C→0.
            this.topologicalIndex[node.getIndex()] = i;
        }

        variableStates = new VariableBuffer(network.getVariables().size());

        this.nodeInfos = null;
        structureDirty = false;
    }

    @Override
    public final QueryLifecycle getQueryLifecycle() {
        return lifecycle;
    }

    @Override
    public final void setQueryLifecycle(QueryLifecycle value) {
        this.lifecycle = value;
    }

    @Override
    public final QueryDistributionCollection getQueryDistributions() {
        return distributionCollection;
    }

    @Override
    public final void setQueryDistributions(QueryDistributionCollection value) {

        if (value == null) {
            throw new NullPointerException();
        }

        distributionCollection = value;
    }

    @Override
    public final QueryFunctionCollection getQueryFunctions() {
        return functionCollection;
    }

    @Override
    public final void setQueryFunctions(QueryFunctionCollection value) {

        if (value == null) {
            throw new NullPointerException();
        }

        this.functionCollection = value;
    }

    /**
     * Answers the enabled query distributions. The delegated runners are tried in order, and the
     * first to succeed ends the query. Otherwise messages are iterated to convergence and written
     * into the distributions, then bookkeeping runs and the results are cached. The lifecycle, if
     * set, sees begin before any work and end in every case, exceptions included.
     */
    @Override
    public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {

        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }

        if (queryOutput == null) {
            throw new NullPointerException("queryOutput");
        }

        if (lifecycle != null) {
            lifecycle.begin(new LoopyBeliefQueryLifecycleBegin(this, queryOptions));
        }

        try {

            // check everything is okay
            this.evidenceChecker.validateCausalQuery(evidence, getClass().getName(), queryOptions.getCausalEffectKind(), false);

            if (trialQueryRunner.queryNoisyDistributions(this, queryOptions, queryOutput)) {
                return;
            }

            // The Holder lets the runner replace the cached topology; the value is read back even
            // when the runner returns false.
            Holder<Map<Node, TopologicalSortNodeInfo>> temp = new Holder<Map<Node, TopologicalSortNodeInfo>>(nodeInfos);

            boolean success = clusterQueryRunner.query(this, evidence, queryOptions, queryOutput, true, temp);

            nodeInfos = temp.value;

            if (success) {
                return;
            }

            Holder<Map<Node, TopologicalSortNodeInfo>> temp2 = new Holder<Map<Node, TopologicalSortNodeInfo>>(nodeInfos);

            success = baseEvidenceQueryRunner.query(this, evidence, baseEvidence, queryOptions, queryOutput, true, temp2);

            nodeInfos = temp2.value;

            if (success) {
                return;
            }

            Network.validateTrialSession();

            LoopyBeliefQueryOptions loopyOptions = queryOptions instanceof LoopyBeliefQueryOptions ? (LoopyBeliefQueryOptions) queryOptions : null;
            // Plain QueryOptions fall back to a tolerance of 0.001 on the largest message change
            // per sweep.
            double tolerance = loopyOptions != null ? loopyOptions.getTolerance() : 0.001;

            // These unsupported options are checked only after all three delegated runners have
            // declined.
            if (queryOptions.getLogLikelihood()) {
                throw new UnsupportedOperationException("This algorithm does not currently support log likelihood calculations.");
            }

            if (queryOptions.getConflict()) {
                throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");
            }

            CallStackScope.checkCancellation(queryOptions);

            if (resetRequested) {
                this.resetRequested = false;
            }

            // todo: detected if a node has changed/evidence etc
            if (structureDirty) {
                // Rebuilding before the slots are initialized below means a structural change
                // resets every row to a single slot first.
                initialize();
            }

            // Output is reset only on this path; on the other paths the delegated runners handle
            // the output themselves.
            queryOutput.reset();

            evidence.getVariables(variableStates.values);
            variableStates.size = evidence.size();

            // Latest time slice referenced by evidence, or null if there is none; it is combined
            // below with the query times to size the unrolling.
            Integer evidenceTime = CallStackScope.maxEvidenceTime(evidence, variableStates.values, variableStates.size, queryOptions.getTerminalTime());

            // list holds the distributions answered by message passing. innerDistributions maps an
            // original to the reduced copy that is answered in its place.
            List<Distribution> list = new ArrayList<Distribution>();

            Map<Distribution, Distribution> innerDistributions = new HashMap<Distribution, Distribution>();

            // Threaded through each retracted-evidence query, which may update it for the next
            // one.
            boolean isDecision = false;

            Integer distributionTime = null;

            for (int i = 0; i < distributionCollection.size(); i++) {

                QueryDistribution queryDistribution = distributionCollection.get(i);

                if (!queryDistribution.getIsEnabled()) {
                    continue;
                }

                // Clears any log likelihood left from an earlier query.
                queryDistribution.setLogLikelihood(null);

                if (queryDistribution.getQueryLogLikelihood()) {
                    throw new UnsupportedOperationException("This algorithm does not support query distribution log likelihoods");
                }

                CallStackScope.validateQueryDistribution(queryDistribution.getDistribution(), evidence, queryOptions, false);

                // These distributions are answered by the inner engine with evidence retracted and
                // are never added to list.
                if (CallStackScope.shouldRetractEvidence(queryDistribution.getDistribution(), queryOptions, evidence)) {

                    // Built once and reused by later queries on this engine.
                    if (innerInference == null) {
                        innerInference = new LoopyBeliefInference(network);
                        innerOptions = new LoopyBeliefQueryOptions();
                        innerOutput = new LoopyBeliefQueryOutput();
                    }

                    BoolHolder inner = new BoolHolder();

                    inner.value = isDecision;

                    // The inner engine's own evidence object is passed alongside the outer
                    // evidence.
                    CallStackScope.queryWithRetractedEvidence(queryDistribution,
                            queryOptions,
                            innerInference,
                            innerOptions,
                            innerOutput,
                            evidence,
                            innerInference.getEvidence(),
                            inner);

                    isDecision = inner.value;

                    continue;
                }

                // Tables, and distributions for which hasTable holds, add nothing to list, so
                // message passing does not answer them here.
                if (DistributionHelper.isTable(queryDistribution.getDistribution())) {
                } else if (DistributionHelper.hasTable(queryDistribution.getDistribution(), evidence, this.network, queryOptions.getPropagation())) {
                } else {

                    Pair<Distribution, Boolean> inner = new Pair<Distribution, Boolean>(null, false);

                    // tryReduce returns through the pair the reduced distribution and whether
                    // applying evidence directly is enough.
                    boolean absorbed = DistributionHelper.tryReduce(queryDistribution.getDistribution(), evidence, scratchCache, receiveCache, tempCache, inner);

                    Distribution adjustedDistribution = inner.first;
                    boolean innerApplied = inner.second;

                    // Absorbed with evidence applied directly means no slot lookup is needed.
                    // Otherwise the reduced copy is queued and its result is copied back to the
                    // original later.
                    if (absorbed) {

                        if (innerApplied) {
                            DistributionHelper.applyEvidence(queryDistribution.getDistribution(), evidence);
                            continue;
                        } else {

                            innerDistributions.put(queryDistribution.getDistribution(), adjustedDistribution);

                            list.add(adjustedDistribution);
                        }
                    } else {
                        // Not reducible, so the original is queued as it stands.
                        list.add(queryDistribution.getDistribution());
                    }

                    // Tracks the latest time among queued distributions; the entry just added is
                    // always the last one in list.
                    distributionTime = CallStackScope.maxTime(
                            distributionTime,
                            CallStackScope.maxDistributionTime(
                                    list.get(list.size() - 1),
                                    queryOptions.getTerminalTime()));
                }

            }

            // With nothing queued, propagation is skipped, though bookkeeping and caching below
            // still run.
            if (list.size() > 0) {

                Integer maxTime = CallStackScope.maxTime(evidenceTime, distributionTime);

                // With no times at all, neither in evidence nor in queries, a single slice 0 is
                // unrolled.
                if (maxTime == null) {
                    maxTime = 0;
                }

                for (int i = 0; i < nodeSlots.length; i++) {

                    Node node = network.getNodes().get(i);

                    for (int j = 0; j < node.getVariables().size(); j++) {

                        // Any continuous variable aborts the query with
                        // UnsupportedOperationException.
                        if (node.getVariables().get(j).getValueType() == VariableValueType.CONTINUOUS) {
                            throw new UnsupportedOperationException("This algorithm does not currently support continuous nodes/variables.");
                        }
                    }

                    // Function nodes are skipped here and in iterateMessages, so their slots are
                    // never initialized for the query.
                    if (CallStackScope.isFunctionNode(node, true)) {
                        // function nodes get no slots initialized
                    } else if (node.getTemporalType() != TemporalType.TEMPORAL) {
                        NodeSlot x = nodeSlots[i][0];

                        // A non-temporal node uses one slot for every slice.
                        x.initialize(evidence, maxTime, queryOptions.getTerminalTime());

                    } else {
                        // temporal
                        if (nodeSlots[i].length < maxTime + 1) {
                            // Grows the row to maxTime + 1 and keeps the existing slots. For
                            // example, a row of length 1 with maxTime 3 becomes length 4, and
                            // slots 1 to 3 are created below.
                            NodeSlot[] temp3 = new NodeSlot[maxTime + 1];
                            System.arraycopy(nodeSlots[i], 0, temp3, 0, nodeSlots[i].length);
                            nodeSlots[i] = temp3;
                        }

                        for (int j = 0; j <= maxTime; j++) {
                            NodeSlot x = nodeSlots[i][j];
                            if (x == null) {
                                x = new NodeSlot(node, j);
                                nodeSlots[i][j] = x;
                            }

                            // Every slice up to maxTime is re-initialized, including slots kept
                            // from earlier queries.
                            x.initialize(evidence, maxTime, queryOptions.getTerminalTime());
                        }
                    }
                }

                boolean converged = false;

                int iterations = 0;
                // The cap is 100 or ten per node, whichever is larger; a 25-node network allows
                // 250 sweeps.
                int maxIterations = Math.max(100, network.getNodes().size() * 10);

                for (int i = 0; i < maxIterations; i++) {

                    Double difference = iterateMessages(queryOptions, maxTime);

                    iterations++;

                    // Converged means the largest change of any message in one sweep is at most
                    // tolerance; a null difference never counts as converged.
                    if (difference != null && difference <= tolerance) {
                        converged = true;

                        break;
                    }

                }

                LoopyBeliefQueryOutput innerOutput2 = queryOutput instanceof LoopyBeliefQueryOutput ? (LoopyBeliefQueryOutput) queryOutput : null;

                if (innerOutput2 != null) {
                    // Reports the number of sweeps run, and it is set before a failure to converge
                    // is thrown.
                    innerOutput2.setIndex(iterations);
                }

                if (converged) {

                    // Results are read from the slots only after convergence. Otherwise
                    // ConvergenceException is thrown and no slot answers are written.
                    propagateMessages(list, queryOptions);

                    // copy the results of any substituted distributions back to the originals
                    for (Map.Entry<Distribution, Distribution> entry : innerDistributions.entrySet()) {
                        DistributionHelper.applyResult(entry.getKey(), entry.getValue(), evidence);
                    }

                } else {
                    throw new ConvergenceException();
                }
            }

            // Runs on every message-passing path, including when list was empty.
            QueryOutputHandler.prepare(queryOptions, queryOutput);

            CallStackScope.adjustZeroProbabilityGaussians(distributionCollection);

            temp = new Holder<Map<Node, TopologicalSortNodeInfo>>(nodeInfos);

            QueryBookkeeper.execute(this, queryOptions, queryOutput, temp);

            nodeInfos = temp.value;

            if (sensitivityCache == null) {
                this.sensitivityCache = new QueryCache(this.network, new LoopyBeliefInferenceFactory());
            }

            // Skipped whenever an exception was thrown above.
            sensitivityCache.store(distributionCollection, queryOptions, baseEvidence);

        } finally {
            // Cleared in finally so that contexts left by a failed query don't carry into the next
            // one.
            sendCache.clear();
            receiveCache.clear();
            tempCache.clear();
            scratchCache.clear();

            if (lifecycle != null) {
                lifecycle.end(new LoopyBeliefQueryLifecycleEnd(this, queryOptions, queryOutput));
            }
        }
    }

    /**
     * Writes each queued distribution's answer. It finds the slot holding all of the
     * distribution's variables and starts from that slot's prior. It multiplies in every incoming
     * and outgoing message, marginalizes the product into the distribution and normalizes the
     * table. It reads the committed message arrays, so query calls it only after iterateMessages
     * has converged.
     */
    private void propagateMessages(java.util.List<Distribution> distributions, QueryOptions options) throws InconsistentEvidenceException {

        for (int index = 0; index < distributions.size(); index++) {

            Distribution distribution = distributions.get(index);

            // A distribution with no variables has no slot that could answer it.
            if (distribution.getSortedVariables().size() == 0) {
                throw new IllegalStateException();
            }

            // find the node (and time) whose slot can answer the query
            Pair<Node, Integer> temp = new Pair<Node, Integer>(null, null);

            findDistributionNode(distribution, temp);

            Node node = temp.first;
            Integer queryTime = temp.second;

            // Non-temporal nodes report a null time and use slot 0.
            NodeSlot nodeSlot = nodeSlots[node.getIndex()][queryTime == null ? 0 : queryTime];

            Distribution[] previousIncomingMessages = nodeSlot.incomingMessages;
            Distribution previousBeliefs = nodeSlot.prior;

            // marginalize beliefs over query

            Distribution temp2 = previousBeliefs;
            List<VariableContext> temp3 = null;

            // multiplyInto skips null messages, so links without a message leave the product
            // unchanged.
            for (int i = 0; i < previousIncomingMessages.length; i++) {

                Pair<Distribution, List<VariableContext>> temp4 = new Pair<Distribution, List<VariableContext>>(temp2, temp3);

                multiplyInto(previousIncomingMessages[i], options.getPropagation(), temp4);

                temp2 = temp4.first;
                temp3 = temp4.second;
            }

            Distribution[] previousOutgoingMessages = nodeSlot.outgoingMessages;

            for (int i = 0; i < previousOutgoingMessages.length; i++) {

                Pair<Distribution, List<VariableContext>> temp5 = new Pair<Distribution, List<VariableContext>>(temp2, temp3);

                multiplyInto(previousOutgoingMessages[i], options.getPropagation(), temp5);

                temp2 = temp5.first;
                temp3 = temp5.second;
            }

            // Marginalizing the slot's joint belief onto the query's variables gives the answer,
            // and normalizing makes it a probability table.
            distribution.marginalize(temp2, options.getPropagation());

            CallStackScope.normalizeTable(distribution.getTable(), options);
        }
    }

    /**
     * Chooses the node and time slice whose slot should hold every variable in the distribution,
     * and writes them into result even if an exception is thrown. With one variable, that
     * variable's node and time are chosen. Otherwise a later time takes over first, then a node
     * later in topological order. Every other variable's node must then link to the chosen node
     * with the matching time shift.
     */
    private void findDistributionNode(Distribution distribution, Pair<Node, Integer> result) {

        Node queryNode = result.first;
        Integer queryTime = result.second;

        try {

            if (distribution.getSortedVariables().size() == 1) {
                VariableContext temp = distribution.getSortedVariables().get(0);
                queryNode = temp.getVariable().getNode();
                queryTime = temp.getTime();
                return;
            }

            queryNode = null;
            queryTime = null;

            for (int index = 0; index < distribution.getSortedVariables().size(); index++) {

                VariableContext variableContext = distribution.getSortedVariables().get(index);

                Variable variable = variableContext.getVariable();

                Node node = variable.getNode();

                // The first variable seeds the choice.
                if (queryNode == null) {
                    queryNode = node;
                    queryTime = variableContext.getTime();
                } else if (queryNode == node) {

                    // Another variable of the same node moves the choice to its time when that
                    // time is later.
                    if (variableContext.getTime() != null) {
                        if (queryTime == null) {
                            queryTime = variableContext.getTime();
                        } else if (variableContext.getTime() > queryTime) {
                            queryTime = variableContext.getTime();
                        }
                    }

                } else {
                    // prefer the later of the times
                    if (variableContext.getTime() != null) {

                        // A different node with a strictly later time takes over and skips the
                        // topological check.
                        if (queryTime == null || variableContext.getTime() > queryTime) {
                            queryNode = node;
                            queryTime = variableContext.getTime();
                            continue;
                        }

                    }

                    // otherwise prefer the node later in topological order
                    if (topologicalIndex[node.getIndex()] > topologicalIndex[queryNode.getIndex()]) {
                        queryNode = node;
                        queryTime = variableContext.getTime();
                    }

                }
            }

            // ensure every other node in the query is directly linked (via unrolled links) to the query node

            for (int index = 0; index < distribution.getSortedVariables().size(); index++) {

                VariableContext variableContext = distribution.getSortedVariables().get(index);

                Variable variable = variableContext.getVariable();

                Node node = variable.getNode();

                // The chosen variable itself needs no link.
                if (node == queryNode && (variableContext.getTime() == null ? queryTime == null : variableContext.getTime().equals(queryTime))) {
                    continue;
                }

                // The shift is how many slices the variable lies before the chosen time. For
                // example, a query time of 3 and a variable time of 2 give 1, so a link of
                // temporal order 1 is required; an untimed variable gives 0.
                int timeShift = variableContext.getTime() != null ? queryTime - variableContext.getTime() : 0;

                Link link = queryNode.getNetwork().getLinks().find(node, queryNode, timeShift);

                if (link == null) {
                    throw new UnsupportedOperationException("This algorithm does not support joint queries that span multiple node distributions.");
                }
            }
        } finally {
            result.first = queryNode;
            result.second = queryTime;
        }
    }

    /**
     * Runs one synchronous sweep. For each non-function node and slice it computes messages to its
     * parents and to its children from the previous messages, storing them in the receiving slots'
     * update arrays. A second pass compares each committed message with its update, keeps the
     * largest change and commits copies of the updates. The largest change is returned for the
     * convergence test in query.
     */
    private Double iterateMessages(QueryOptions options, int maxTime) {

        int nodeCount = network.getNodes().size();

        // new messages are calculated first and only applied once all of them are complete
        Double difference = 0d;

        // calculate messages; function nodes take no part (their slots are not initialized)
        for (int i = 0; i < nodeCount; i++) {

            Node node = network.getNodes().get(i);
            if (CallStackScope.isFunctionNode(node, true)) {
                continue;
            }

            // each time slice
            for (int t = 0; t <= maxTime; t++) {

                // A non-temporal node uses slot 0 for every t, but each pass can still target a
                // different slice of a parent or child.
                NodeSlot nodeSlot = nodeSlots[i][node.getTemporalType() == TemporalType.TEMPORAL ? t : 0];

                Distribution[] previousOutgoingMessages = nodeSlot.outgoingMessages;
                Distribution[] previousIncomingMessages = nodeSlot.incomingMessages;

                // Upward pass: a node with parents sends each parent its prior, multiplied by all
                // messages from its children and by the messages from its other parents.
                if (node.getLinksIn().size() > 0) {

                    Distribution priorBeliefs = nodeSlot.prior;

                    Distribution innerDistribution = priorBeliefs;
                    List<VariableContext> evidenceVariables = null;

                    // Child messages are folded in once here, and the result is shared by every
                    // parent.
                    for (int k = 0; k < previousOutgoingMessages.length; k++) {
                        Pair<Distribution, List<VariableContext>> temp = new Pair<Distribution, List<VariableContext>>(innerDistribution, evidenceVariables);
                        multiplyInto(previousOutgoingMessages[k], options.getPropagation(), temp);
                        innerDistribution = temp.first;
                        evidenceVariables = temp.second;
                    }

                    for (int k = 0; k < previousIncomingMessages.length; k++) {

                        Link parentLink = node.getLinksIn().get(k);

                        Node parent = parentLink.getFrom();

                        Integer targetTime = null;

                        // A terminal node reads a temporal parent at the terminal time. Any other
                        // node reads a temporal parent at t minus the link's temporal order; for
                        // example, t=2 with order 1 gives slice 1. Non-temporal parents use slot
                        // 0.
                        if (node.getTemporalType() == TemporalType.TERMINAL) {
                            if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                                targetTime = options.getTerminalTime();
                            }
                        } else if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                            targetTime = t - parentLink.getTemporalOrder();
                        }

                        // A parent slice before 0 doesn't exist, so the link is skipped at early
                        // slices.
                        if (targetTime != null && targetTime < 0) {
                            continue;
                        }

                        // initial parents only send to the first time slice
                        if (parent.getTemporalType() == TemporalType.INITIAL && node.getTemporalType() == TemporalType.TEMPORAL && t != 0) {
                            continue;
                        }

                        Distribution innerResult;

                        // With several parents, the shared product is copied, because multiplyInto
                        // may change it in place and the next parent needs it unchanged. A single
                        // parent can use it directly.
                        if (node.getLinksIn().size() > 1) {
                            Distribution temp = innerDistribution.copy();
                            innerResult = temp;
                        } else {
                            innerResult = innerDistribution;
                        }

                        // The message from the target parent itself is left out, so what it
                        // receives excludes its own contribution.
                        for (int l = 0; l < previousIncomingMessages.length; l++) {
                            if (k != l) {

                                Pair<Distribution, List<VariableContext>> temp = new Pair<Distribution, List<VariableContext>>(innerResult, evidenceVariables);
                                multiplyInto(previousIncomingMessages[l], options.getPropagation(), temp);
                                innerResult = temp.first;
                                evidenceVariables = temp.second;
                            }
                        }

                        NodeSlot parentSlot = nodeSlots[parent.getIndex()][targetTime == null ? 0 : targetTime];

                        // Entries are keyed by child and temporal order, so one child linked at
                        // two orders gets separate entries.
                        int updateBeliefIndex = parentSlot.outgoingIndexes.get(new ExpressionContext(node, parentLink.getTemporalOrder()));

                        // When no update exists yet, one is made by copying the committed message,
                        // so the committed message stays intact until the difference is measured.
                        if (parentSlot.updatedOutgoingMessages[updateBeliefIndex] == null) {
                            Distribution temp2 = parentSlot.outgoingMessages[updateBeliefIndex];
                            parentSlot.updatedOutgoingMessages[updateBeliefIndex] = temp2.copy();
                        }

                        Distribution updateBelief = parentSlot.updatedOutgoingMessages[updateBeliefIndex];

                        CLGaussian innerCl = innerResult instanceof CLGaussian ? (CLGaussian) innerResult : null;

                        // A CL Gaussian with a continuous tail replaces the update outright
                        // instead of being marginalized into it.
                        if (innerCl != null && innerCl.getSortedContinuousTail().size() > 0) {
                            parentSlot.updatedOutgoingMessages[updateBeliefIndex] = innerResult;
                        } else {
                            updateBelief.marginalize(innerResult, options.getPropagation());
                        }

                        // Writable messages are normalized; read-only ones are left as they are.
                        if (!updateBelief.isReadOnly()) {
                            Pair<Double, Double> temp3 = new Pair<Double, Double>(0d, 0d);
                            CallStackScope.normalizeDistribution(updateBelief, temp3);
                            double modification = temp3.first;
                            double zeroAdjustedModification = temp3.second;
                        }
                    }
                }

                // Downward pass: a node with children forms its belief from its prior and all
                // parent messages. It then sends each child that belief multiplied by the messages
                // from its other children.
                if (node.getLinksOut().size() > 0) {

                    Distribution priorBeliefs = nodeSlot.prior;

                    Distribution parentResult = priorBeliefs;
                    List<VariableContext> temp = null;

                    for (int k = 0; k < previousIncomingMessages.length; k++) {

                        Link parentLink = node.getLinksIn().get(k);

                        Node parent = parentLink.getFrom();

                        Pair<Distribution, List<VariableContext>> temp2 = new Pair<Distribution, List<VariableContext>>(parentResult, temp);
                        multiplyInto(previousIncomingMessages[k], options.getPropagation(), temp2);
                        parentResult = temp2.first;
                        temp = temp2.second;
                    }

                    // With parents, the product is marginalized into the slot's existing belief;
                    // without parents, the prior product itself becomes the belief.
                    if (node.getLinksIn().size() > 0) {
                        nodeSlot.belief.marginalize(parentResult, options.getPropagation());
                    } else {
                        nodeSlot.belief = parentResult;
                    }

                    for (int k = 0; k < previousOutgoingMessages.length; k++) {
                        Link childLink = node.getLinksOut().get(k);
                        Node child = childLink.getTo();

                        Integer targetTime = null;

                        // A temporal child is reached at t plus the link's temporal order; for
                        // example, t=1 with order 1 gives slice 2.
                        if (child.getTemporalType() == TemporalType.TEMPORAL) {
                            targetTime = t + childLink.getTemporalOrder();
                        } else if (child.getTemporalType() == TemporalType.TERMINAL && node.getTemporalType() == TemporalType.TEMPORAL
                                && t != (options.getTerminalTime() == null ? 0 : options.getTerminalTime())) {
                            // A terminal child reads its temporal parents at the terminal time only
                            // (slice 0 when none is set, as the upward pass reads them).
                            continue;
                        }

                        // Slices beyond maxTime aren't unrolled, and function-node children have
                        // no initialized slots.
                        if ((targetTime != null && targetTime > maxTime) || CallStackScope.isFunctionNode(child, true)) {
                            continue;
                        }

                        Distribution childParentResult;

                        // Copied for the same reason as in the upward pass, so the belief stays
                        // unchanged for the next child.
                        if (node.getLinksOut().size() > 1) {
                            Distribution temp3 = nodeSlot.belief;
                            childParentResult = temp3.copy();
                        } else {
                            childParentResult = nodeSlot.belief;
                        }

                        // Leaving out child k's own message keeps it from getting its own evidence
                        // back.
                        for (int l = 0; l < previousOutgoingMessages.length; l++) {
                            if (k != l) {
                                Pair<Distribution, List<VariableContext>> temp3 = new Pair<Distribution, List<VariableContext>>(childParentResult, temp);
                                multiplyInto(previousOutgoingMessages[l], options.getPropagation(), temp3);
                                childParentResult = temp3.first;
                                temp = temp3.second;
                            }
                        }

                        if (!childParentResult.isReadOnly()) {
                            Pair<Double, Double> temp3 = new Pair<Double, Double>(0d, 0d);
                            CallStackScope.normalizeDistribution(childParentResult.getTable(), temp3);
                            double modification = temp3.first;
                            double zeroAdjustedModification = temp3.second;
                        }

                        NodeSlot childSlot = nodeSlots[child.getIndex()][targetTime == null ? 0 : targetTime];

                        Distribution[] updateBeliefs = childSlot.updatedIncomingMessages;

                        int updateBeliefIndex = childSlot.incomingIndexes.get(new ExpressionContext(node, childLink.getTemporalOrder()));
                        // Downward messages are placed straight into the child's update array; the
                        // commit pass below copies them into the committed array.
                        updateBeliefs[updateBeliefIndex] = childParentResult;

                    }

                }
            }
        }

        // The commit pass runs only after every message of the sweep is computed, so all messages
        // within one sweep read the same previous values.
        for (int i = 0; i < nodeCount; i++) {

            if (CallStackScope.isFunctionNode(network.getNodes().get(i), true)) {
                continue;
            }
            for (int t = 0; t <= maxTime; t++) {

                NodeSlot nodeSlot = nodeSlots[i][t];

                Distribution[] previousOutgoingMessages = nodeSlot.outgoingMessages;
                Distribution[] updateOutgoingMessages = nodeSlot.updatedOutgoingMessages;

                for (int j = 0; j < previousOutgoingMessages.length; j++) {

                    // Indexes without a committed message are skipped in both the comparison and
                    // the commit.
                    if (previousOutgoingMessages[j] == null) {
                        continue;
                    }

                    double difference2 = 0;

                    Distribution distribution1 = previousOutgoingMessages[j];
                    Distribution distribution2 = updateOutgoingMessages[j];

                    // Keeps the running maximum; for example, a previous maximum of 0.02 and a
                    // change of 0.05 for this message give 0.05.
                    difference = maxDifference(distribution1, distribution2, difference2, difference);

                    // A copy is committed so that later in-place updates to the update entry can't
                    // alter the committed message.
                    previousOutgoingMessages[j] = updateOutgoingMessages[j].copy();
                }

                Distribution[] previousIncomingMessages = nodeSlot.incomingMessages;
                Distribution[] updateIncomingMessages = nodeSlot.updatedIncomingMessages;

                for (int j = 0; j < previousIncomingMessages.length; j++) {
                    if (previousIncomingMessages[j] == null) {
                        continue;
                    }

                    double difference2 = 0;

                    Distribution distribution1 = previousIncomingMessages[j];
                    Distribution distribution2 = updateIncomingMessages[j];

                    difference = maxDifference(distribution1, distribution2, difference2, difference);

                    previousIncomingMessages[j] = updateIncomingMessages[j].copy();
                }

                // Non-temporal nodes have only slot 0, so the commit stops after t=0.
                if (nodeSlot.getNode().getTemporalType() != TemporalType.TEMPORAL) {
                    // no need to repeat for other time slices
                    break;
                }
            }
        }

        return difference;
    }

    /**
     * Multiplies distribution into scratch.first and hands back the product and the list of
     * observed continuous heads through the same pair, even when an exception is thrown. A null
     * factor leaves both unchanged. Every product's table is normalized before it is returned.
     */
    private static void multiplyInto(Distribution distribution, PropagationMethod method, Pair<Distribution, List<VariableContext>> scratch) {

        Distribution distribution1 = scratch.first;
        List<VariableContext> evidenceVariables = scratch.second;

        if (distribution == null) {
            scratch.first = distribution1;
            scratch.second = evidenceVariables;
            return;
        }

        try {

            if (!distribution1.isReadOnly() && (distribution instanceof Table)) {
                // modify in-place to avoid allocation of a copy
                Table table1 = distribution1.getTable();
                Table innerTable = distribution.getTable();
                table1.multiplyInPlace(innerTable);
            } else {
                // A read-only left side or a non-table factor gets a newly allocated product,
                // leaving the left side untouched.
                distribution1 = distribution1.multiply(distribution);
            }

            CLGaussian innerCl = distribution1 instanceof CLGaussian ? (CLGaussian) distribution1 : null;
            CLGaussian incomingCl = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

            // Head variables of an incoming conditional Gaussian with a continuous tail are
            // remembered so they can be summed out later.
            if (incomingCl != null && incomingCl.getSortedContinuousTail().size() > 0) {
                if (evidenceVariables == null) {
                    evidenceVariables = new ArrayList<VariableContext>();
                }

                evidenceVariables.addAll(incomingCl.getSortedContinuousHead());
            }

            // Once the running product is a CL Gaussian without a tail, the remembered head
            // variables are marginalized out of it.
            if (innerCl != null && innerCl.getSortedContinuousTail().size() == 0 && evidenceVariables != null && evidenceVariables.size() > 0) {
                distribution1 = marginalizeOutObserved(
                        innerCl,
                        evidenceVariables,
                        method);
            }

            Pair<Double, Double> temp3 = new Pair<Double, Double>(0d, 0d);
            CallStackScope.normalizeDistribution(distribution1.getTable(), temp3);
            double modification = temp3.first;
            double zeroAdjustedModification = temp3.second;
        } finally {
            scratch.first = distribution1;
            scratch.second = evidenceVariables;
        }
    }

    /**
     * Builds a CL Gaussian over those of the distribution's variables that are absent from the
     * list, matched by variable identity and not by time, then marginalizes the distribution onto
     * it. For example, variables {X, Y, Z} with Y listed leave {X, Z}.
     */
    private static Distribution marginalizeOutObserved(CLGaussian distribution, List<VariableContext> variables, PropagationMethod method) {

        List<VariableContext> target = new ArrayList<VariableContext>();

        for (int i = 0; i < distribution.getSortedVariables().size(); i++) {

            VariableContext variableContext = distribution.getSortedVariables().get(i);

            boolean found = false;

            for (VariableContext temp : variables) {

                VariableContext variableContext2 = temp;

                if (variableContext2.getVariable() == variableContext.getVariable()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                target.add(variableContext);
            }
        }

        CLGaussian cls = new CLGaussian(target);

        cls.marginalize(distribution, method);

        return cls;
    }

    /**
     * Folds the change between a committed message d1 and its update d2 into the running maximum.
     * A null d1 leaves the maximum as it is. d2 must be present and a different object from d1,
     * and only an epsilon of zero is accepted.
     */
    private static Double maxDifference(Distribution d1, Distribution d2, double epsilon, Double difference) {

        if (d2 == null) {
            throw new IllegalStateException();
        }

        // Identical objects would always report no change, which is why the commit pass stores
        // copies.
        if (d1 != null && d1 == d2) {
            throw new IllegalStateException();
        }

        if (epsilon != 0) {
            throw new UnsupportedOperationException();
        }

        if (d1 != null) {
            double result = CallStackScope.maxDifference(d1, d2);

            if (difference != null) {
                difference = Math.max(difference, result);
            } else {
                difference = result;
            }
        }

        return difference;
    }
}
