/*
 * Answers probability queries over a network that must be a directed acyclic graph. A query first
 * passes to the noisy-distribution, causal and decision handlers, and each of them may answer it
 * and end the call. Otherwise the evidence is propagated, and the enabled query distributions are
 * validated and reduced where possible. They are then sorted by their latest (time, topological
 * position) key. computeDistributions walks them from latest to earliest and builds a relevance
 * tree for each distribution still pending; queries that no tree answers are passed to a shared
 * variable elimination engine. The topological order and buffers are rebuilt by initialize after
 * markStructureDirty, and the log likelihood is either taken from the trees or recomputed when
 * they do not cover every evidence node.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An inference engine that answers queries by building a relevance tree for the query distributions,
 * falling back to variable elimination for any query that the tree does not cover.
 */
public final class RelevanceTreeInference implements Inference {
    private final Network network;
    private CausalInferenceHelper causalHelper;
    private CausalQueryValidator evidenceChecker;
    private DecisionInference decisionInference;
    private PropagationState propagationState;
    private QueryLifecycle queryLifecycle;
    private QueryDistributionCollection queryDistributions;
    private QueryFunctionCollection queryFunctions;
    private Evidence evidence;
    /**
     * Evidence that the retracted-evidence path works on, so that the caller's evidence is left as
     * it is.
     */
    private Evidence scratchEvidence;
    /**
     * Buffer handed to propagateEvidence on every query and recreated whenever initialize runs.
     */
    private DefaultEvidence workingEvidence;
    private Evidence baseEvidence = null;
    private VariableEliminationInference variableElimination;
    private VariableEliminationQueryOptions variableEliminationOptions;
    private VariableEliminationQueryOutput variableEliminationOutput;
    /**
     * Answers noisy-distribution queries at the start of query; when it does, query returns before
     * any propagation.
     */
    private QueryOutputHandler resultCache = new QueryOutputHandler(new RelevanceTreeInferenceFactory());
    private ConflictCalculator conflictCalculator;
    private QueryCache queryCache;
    /**
     * Parallel to integerList: together they hold the nodes and times of one distribution's
     * variables and are refilled for each distribution in computeDistributions.
     */
    private NodeList nodeList = new NodeList(4);
    private IntegerList integerList = new IntegerList(4);
    private Node[] sortedNodes;
    /**
     * Maps a node index to its position in sortedNodes, and maxTimeKey uses it to order
     * distributions.
     */
    private int[] nodeOrder;
    /**
     * Passed through a holder to the causal, decision and bookkeeping helpers, each of which may
     * replace it; initialize resets it to null.
     */
    private Map<Node, TopologicalSortNodeInfo> nodeInfo;
    /**
     * Evidence variables of the current query, sized to the network's variable count, filled at
     * the start of propagation and cleared in the finally block.
     */
    private VariableBuffer variableState;
    private NodeList nodeSet;
    private IntegerList nodeIndices;
    /**
     * Set by markStructureDirty; the next query that reaches propagation reruns initialize before
     * it reads sortedNodes or nodeOrder.
     */
    private boolean structureDirty;
    private boolean resetPending;

    /** The network holds its monitors weakly, so this keeps its own. */
    private final RelevanceTreeNetworkListener monitor;

    /**
     * Creates a new <code>RelevanceTreeInference</code> instance.
     * 
     * @param network the network
     */
    public RelevanceTreeInference(final Network network) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        this.network = network;

        monitor = new RelevanceTreeNetworkListener(network, this);

        this.evidence = new DefaultEvidence(network);
        this.scratchEvidence = new DefaultEvidence(network);
        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.queryFunctions = new DefaultQueryFunctionCollection(network);
        this.conflictCalculator = new ConflictCalculator(network, new RelevanceTreeInferenceFactory());

        this.variableElimination = new VariableEliminationInference(network);
        this.variableEliminationOptions = new VariableEliminationQueryOptions();
        this.variableEliminationOutput = new VariableEliminationQueryOutput();

        this.causalHelper = new CausalInferenceHelper(network, new RelevanceTreeInferenceFactory());
        this.evidenceChecker = new CausalQueryValidator(network);
        this.decisionInference = new DecisionInference(network, new RelevanceTreeInferenceFactory());

        // initialize throws InvalidNetworkException for a cyclic network, so such a network cannot
        // be used to construct this engine.
        this.initialize();

        this.resetPending = false;
    }

    @Override
    public final Network getNetwork() {
        return network;
    }

    private void initialize() {
        // The topological sort and the order map below assume a DAG, so a cyclic network is
        // rejected before any buffer is built.
        if (!this.network.isDag()) {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }
        int n = this.network.getNodes().size();

        this.variableState = new VariableBuffer(this.network.getVariables().size());
        this.nodeSet = new NodeList(this.network.getNodes().size());
        this.nodeIndices = new IntegerList(this.network.getNodes().size());
        this.workingEvidence = new DefaultEvidence(this.network);

        this.sortedNodes = TopologicalSort.sort(this.network);

        this.nodeOrder = new int[this.network.getNodes().size()];
        this.nodeInfo = null;

        // Inverts the sort so that nodeOrder[node index] is its position. For example, sortedNodes
        // [C, A, B] with indices A=0, B=1, C=2 gives nodeOrder = [1, 2, 0].
        for (int i = 0; i < this.sortedNodes.length; i++) {
            Node node = this.sortedNodes[i];
            this.nodeOrder[node.getIndex()] = i;
        }

        this.propagationState = new PropagationState(this.network.getNodes().size());

        // Cleared last, so if the DAG check throws, the flag stays set and the next query retries
        // initialize.
        this.structureDirty = false;
    }


    /**
     * Only flags the change; the rebuild waits until the next query reaches propagation.
     */
    final void markStructureDirty() {
        this.structureDirty = true;
    }

    /**
     * query reads and clears this flag just before the structure check.
     */
    final void markResetPending() {
        resetPending = true;
    }

    @Override
    public final Evidence getEvidence() {
        return evidence;
    }

    @Override
    public final void setEvidence(final Evidence value) {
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
    public final void setBaseEvidence(final Evidence value) {
        // Unlike setEvidence, this accepts null; the base evidence is forwarded to the decision
        // handler, the query cache and the fallback variable elimination engine.
        this.baseEvidence = value;
    }

    @Override
    public final QueryLifecycle getQueryLifecycle() {
        return queryLifecycle;
    }

    @Override
    public final void setQueryLifecycle(final QueryLifecycle value) {
        this.queryLifecycle = value;
    }

    @Override
    public final QueryDistributionCollection getQueryDistributions() {
        return this.queryDistributions;
    }


    @Override
    public final void setQueryDistributions(final QueryDistributionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.queryDistributions = value;
    }

    @Override
    public final QueryFunctionCollection getQueryFunctions() {
        return this.queryFunctions;
    }

    @Override
    public final void setQueryFunctions(final QueryFunctionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.queryFunctions = value;
    }

    @Override
    public final void query(final QueryOptions queryOptions, final QueryOutput queryOutput)
            throws InconsistentEvidenceException {
        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }

        if (queryOutput == null) {
            throw new NullPointerException("queryOutput");
        }

        // begin is paired with the end call in the finally block, which runs even when a handler
        // answers early or an exception is thrown inside the try.
        if (this.queryLifecycle != null) {
            this.queryLifecycle.begin(new RelevanceTreeQueryLifecycleBegin(this, queryOptions));
        }

        try {

            // Runs before any handler, so evidence that is invalid for the requested causal effect
            // kind fails the query first.
            this.evidenceChecker.validateCausalQuery(this.evidence, this.getClass().getName(),
                    queryOptions.getCausalEffectKind(), false);

            if (this.resultCache.queryNoisyDistributions(this, queryOptions, queryOutput)) {
                return;
            }


            // The value the handler leaves in the holder is written back even when the handler
            // does not answer the query.
            Holder<Map<Node, TopologicalSortNodeInfo>> causalInfoHolder = new Holder<>(this.nodeInfo);
            final boolean causalDidQuery =
                    this.causalHelper.query(this, this.evidence, queryOptions, queryOutput, true, causalInfoHolder);
            this.nodeInfo = causalInfoHolder.value;
            if (causalDidQuery) {
                return;
            }

            Holder<Map<Node, TopologicalSortNodeInfo>> decisionInfoHolder = new Holder<>(this.nodeInfo);
            final boolean decisionDidQuery = this.decisionInference.query(this, this.evidence, this.baseEvidence,
                    queryOptions, queryOutput, true, decisionInfoHolder);
            this.nodeInfo = decisionInfoHolder.value;
            if (decisionDidQuery) {
                return;
            }

            Network.validateTrialSession();

            // Stays null unless the evidence is inconsistent, in which case it becomes negative
            // infinity and the log-likelihood computation below is skipped.
            Double logLikelihood = null;

            CallStackScope.checkCancellation(queryOptions);

            if (this.resetPending) {
                this.resetPending = false;
            }

            // Rebuilds the order, buffers and propagation state after a structural change, before
            // any of them is read below.
            if (this.structureDirty) {
                this.initialize();
            }

            queryOutput.reset();

            // The buffer is reused across queries, so its logical size is set here from the
            // evidence count rather than from the array length.
            this.evidence.getVariables(this.variableState.values);
            this.variableState.size = this.evidence.size();

            // Combines the evidence times with the option's terminal time; the result bounds tree
            // propagation and the node collection used for the log likelihood.
            Integer terminalTime = CallStackScope.maxEvidenceTime(this.evidence, this.variableState.values,
                    this.variableState.size, queryOptions.getTerminalTime());

            // The holder starts at true and propagateEvidence overwrites it; q is the evidence
            // used from here on for reductions, table checks and the log weight.
            Holder<Boolean> evidenceInconsistentHolder = new Holder<>(true);
            Evidence q = CallStackScope.propagateEvidence(this.network, this.evidence, this.workingEvidence,
                    this.variableState.values, this.variableState.size, evidenceInconsistentHolder);
            boolean evidenceInconsistent = evidenceInconsistentHolder.value;
            if (evidenceInconsistent) {
                logLikelihood = Double.NEGATIVE_INFINITY;
            }

            CallStackScope.checkCancellation(queryOptions);

            // filtered collects the distributions that need a tree. replacement maps an original
            // distribution to the reduced one computed in its place, and that result is copied
            // back after computation.
            List<Distribution> filtered = new ArrayList<>(this.queryDistributions.size());
            Map<Distribution, Distribution> replacement = new HashMap<>();

            // Scratch context lists shared by every tryReduce call in this loop.
            VariableContextList reduceQ1 = new VariableContextList(1);
            VariableContextList reduceQ2 = new VariableContextList(1);
            VariableContextList reduceQ3 = new VariableContextList(1);

            boolean anyRetracted = false;
            boolean queryLogLikelihood = false;

            for (int ii = 0; ii < this.queryDistributions.size(); ii++) {
                QueryDistribution qd = this.queryDistributions.get(ii);
                if (!qd.getIsEnabled()) {
                    continue;
                }
                // Cleared so that the fill loop after computation can tell which enabled
                // log-likelihood requests were not already set.
                qd.setLogLikelihood(null);

                CallStackScope.validateQueryDistribution(qd.getDistribution(), this.evidence, queryOptions, false);

                // Distributions that need evidence retracted are answered right away by variable
                // elimination on scratchEvidence and never enter filtered.
                if (CallStackScope.shouldRetractEvidence(qd.getDistribution(), queryOptions, this.evidence)) {
                    BoolHolder retractedHolder = new BoolHolder();
                    retractedHolder.value = anyRetracted;
                    CallStackScope.queryWithRetractedEvidence(qd, queryOptions, this.variableElimination,
                            this.variableEliminationOptions, this.variableEliminationOutput, this.evidence,
                            this.scratchEvidence, retractedHolder);
                    anyRetracted = retractedHolder.value;
                } else {
                    if (qd.getQueryLogLikelihood()) {
                        queryLogLikelihood = true;
                    }

                    // Only non-table distributions go further; a table distribution is not added
                    // to filtered.
                    if (!DistributionHelper.isTable(qd.getDistribution())) {
                        // Network ownership is checked on the first sorted variable only.
                        Variable variable = qd.getDistribution().getSortedVariables().get(0).getVariable();
                        if (variable.getNode().getNetwork() != this.network) {
                            throw new IllegalStateException(
                                    String.format("Variable [%s] does not belong to network [%s]", variable.getName(),
                                            this.network.getName()));
                        }

                        // When hasTable returns true, the distribution is likewise left out of
                        // filtered.
                        if (!DistributionHelper.hasTable(qd.getDistribution(), q, this.network,
                                queryOptions.getPropagation())) {
                            Pair<Distribution, Boolean> r =
                                    new Pair<>(null, false);

                            // Through r, tryReduce reports either a reduced distribution to
                            // compute instead, or (second = true) that applying q directly is
                            // enough and nothing needs computing.
                            boolean reduced =
                                    DistributionHelper.tryReduce(qd.getDistribution(), q, reduceQ1, reduceQ2, reduceQ3, r);

                            Distribution replacement2 = r.first;
                            boolean doApplyEvidence = r.second;

                            if (reduced) {
                                if (doApplyEvidence) {
                                    DistributionHelper.applyEvidence(qd.getDistribution(), q);
                                } else {
                                    replacement.put(qd.getDistribution(), replacement2);
                                    filtered.add(replacement2);
                                }
                            } else {
                                filtered.add(qd.getDistribution());
                            }
                        }
                    }
                }
            }

            // Sorted ascending by each distribution's latest variable key, so
            // computeDistributions, which walks from the end, handles the latest distributions
            // first.
            if (filtered.size() > 1) {
                Collections.sort(filtered, new Comparator() {
                    private RelevanceTreeInference owner;

                    {
                        this.owner = RelevanceTreeInference.this;
                    }

                    @Override
                    public final int compare(final Object o1, final Object o2) {
                        Distribution d1 = (Distribution) o1;
                        Distribution d2 = (Distribution) o2;

                        VariableTimeKey i1 = owner.maxTimeKey(d1.getSortedVariables());
                        VariableTimeKey i2 = owner.maxTimeKey(d2.getSortedVariables());

                        return i1.compareTo(i2);
                    }
                });
            }

            HashSet<Integer> covered = null;
            // covered exists only when a log likelihood is needed; it collects the node-time
            // indices of evidence absorbed by the trees.
            boolean computeLogLikelihood =
                    queryOptions.getLogLikelihood() || queryOptions.getConflict() || queryLogLikelihood;
            if (computeLogLikelihood) {
                covered = new HashSet<>();
            }

            Holder<Double> computeResultHolder = new Holder<>(null);
            this.computeDistributions(filtered, queryOptions, terminalTime, q, computeLogLikelihood, covered,
                    computeResultHolder);
            Double total = computeResultHolder.value;

            // Applies q when copying each reduced result into the distribution it replaced.
            for (Map.Entry<Distribution, Distribution> entry : replacement.entrySet()) {
                DistributionHelper.applyResult(entry.getKey(), entry.getValue(), q);
            }

            if (computeLogLikelihood) {
                // With no evidence under sum propagation, the probability of the empty evidence is
                // 1, so its log is 0.
                if (this.evidence.size() == 0 && queryOptions.getPropagation() == PropagationMethod.SUM) {
                    logLikelihood = 0.0;
                } else if (logLikelihood == null) {
                    CallStackScope.collectQueryNodes(this.evidence, this.variableState.values,
                            this.variableState.size, terminalTime, this.nodeSet, this.nodeIndices, this.network,
                            queryOptions.getPropagation());
                    boolean allNodesComputed = true;

                    // If every collected node-time index was absorbed by a tree, the tree total is
                    // complete; one missing index forces a full log-weight computation over all
                    // collected nodes.
                    for (int ii = 0; ii < this.nodeSet.size; ii++) {
                        if (!covered.contains(CallStackScope.getNodeIndexAtTime(this.nodeSet.values[ii],
                                this.nodeIndices.values[ii], this.network.getNodes().size()))) {
                            allNodesComputed = false;
                            break;
                        }
                    }

                    if (allNodesComputed) {
                        logLikelihood = total.doubleValue();
                    } else {
                        logLikelihood = DistributionTerm.computeLogWeight(this.network, queryOptions,
                                this.propagationState, q, new AbsorbedDistributionCache(this.network.getNodes().size()),
                                this.nodeSet.values, this.nodeIndices.values, this.nodeSet.size, terminalTime, true);
                    }
                }
            }

            if (queryOptions.getLogLikelihood()) {
                queryOutput.setLogLikelihood(logLikelihood);
                queryOutput.getLogLikelihood().doubleValue();
            }

            QueryOutputHandler.prepare(queryOptions, queryOutput);

            // Conflict reads logLikelihood, which is why the conflict option also turns on
            // log-likelihood computation.
            if (queryOptions.getConflict()) {
                queryOutput.setConflict(this.conflictCalculator.compute(logLikelihood, this.evidence,
                        this.variableState.values, this.variableState.size, queryOptions));
            }

            // Every enabled distribution that asked for a log likelihood and still has none
            // receives the overall value.
            if (queryLogLikelihood) {
                for (int i = 0; i < queryDistributions.size(); i++) {
                    QueryDistribution qd = queryDistributions.get(i);
                    if (qd.getIsEnabled() && qd.getQueryLogLikelihood() && qd.getLogLikelihood() == null) {
                        qd.setLogLikelihood(logLikelihood);
                    }
                }
            }

            CallStackScope.adjustZeroProbabilityGaussians(this.queryDistributions);

            Holder<Map<Node, TopologicalSortNodeInfo>> bookkeepingHolder = new Holder<>(this.nodeInfo);
            QueryBookkeeper.execute(this, queryOptions, queryOutput, bookkeepingHolder);
            this.nodeInfo = bookkeepingHolder.value;

            // Created on the first query that gets this far, then reused; it stores the results
            // together with the base evidence.
            if (this.queryCache == null) {
                this.queryCache = new QueryCache(this.network, new RelevanceTreeInferenceFactory());
            }
            this.queryCache.store(this.queryDistributions, queryOptions, this.baseEvidence);

        } finally {
            // Runs on every exit path, including early handler returns and exceptions, so the next
            // query starts with empty buffers.
            this.variableState.clear();
            this.nodeList.clear();
            this.nodeSet.clear();

            if (this.queryLifecycle != null) {
                this.queryLifecycle.end(new RelevanceTreeQueryLifecycleEnd(this, queryOptions, queryOutput));
            }
        }
    }

    /**
     * Computes the sorted distributions with relevance trees and reports the log-likelihood total
     * through totalHolder (null when not requested). For each distribution still pending, taken
     * from the last, it propagates from that distribution's variables to collect the relevant
     * distributions, builds a tree over them, and marginalizes every pending distribution the tree
     * holds. A distribution that its own tree does not hold is queued for variable elimination.
     */
    private void computeDistributions(final List<Distribution> distributions, final QueryOptions queryOptions,
            final Integer terminalTime, final Evidence evidence, final boolean computeLogLikelihood,
            final HashSet<Integer> covered, final Holder<Double> totalHolder)
            throws InconsistentEvidenceException {

        Double total = totalHolder.value;

        try {
            if (computeLogLikelihood) {
                total = 0.0;
            } else {
                total = null;
            }

            // Only the first tree's evidence terms and likelihood go into the total, and covered
            // is filled only then; needTotal is cleared after that first pass.
            boolean needTotal = computeLogLikelihood;

            HashSet<Distribution> notDone = new HashSet<>(distributions);
            List<Distribution> fallback = new ArrayList<>();
            DistributionList done = new DistributionList(10);

            for (int i = distributions.size() - 1; i >= 0; i--) {
                // Stops once earlier trees have answered every distribution.
                if (notDone.size() == 0) {
                    break;
                }

                Distribution d = distributions.get(i);

                if (!notDone.contains(d)) {
                    continue;
                }

                // Resets the shared lists without reallocating them before refilling them with d's
                // node-time pairs.
                this.nodeList.size = 0;
                this.integerList.size = 0;

                CallStackScope.forEachNodeTime(d.getSortedVariables(), (node, time) -> {
                    this.nodeList.add(node);
                    this.integerList.add(time);
                });

                Integer distributionTime = CallStackScope.maxDistributionTime(d, queryOptions.getTerminalTime());
                Integer propagateTime = CallStackScope.maxTime(terminalTime, distributionTime);

                AbsorbedDistributionCache cache = new AbsorbedDistributionCache(this.network.getNodes().size());
                cache.stopEarly = true;

                EvidenceCollector evidenceCollector =
                        new EvidenceCollector(evidence, cache, this.network.getNodes().size());

                final boolean needTotalF = needTotal;

                this.propagationState.propagate(this.nodeList.values, this.integerList.values, this.nodeList.size,
                        propagateTime, this.evidence, false, (node, time, evidenced) -> {
                            evidenceCollector.addNode(node, time, evidenced);
                            if (needTotalF) {
                                if (!evidenced) {
                                    return;
                                }

                                // Encodes a node and a time as one index: node index + time * node
                                // count. For example, with 5 nodes, node 3 at time 2 gives 13, and
                                // with a null time it gives 3.
                                int index = node.getIndex();
                                if (time != null) {
                                    index += time * RelevanceTreeInference.this.network.getNodes().size();
                                }

                                // Each evidence node-time may enter the total only once; a
                                // repeated index would be counted twice, so the query aborts.
                                if (!covered.add(index)) {
                                    throw new IllegalStateException("Node already covered");
                                }
                            }
                        }, false, queryOptions.getTerminalTime(), queryOptions.getPropagation());

                if (needTotal) {
                    total += evidenceCollector.getLogTotal();
                }

                CallStackScope.checkCancellation(queryOptions);

                // Copies the collected distributions into an array sized to the collector for the
                // tree builder.
                Distribution[] treeDistributions = new Distribution[evidenceCollector.getSize()];
                evidenceCollector.copyTo(treeDistributions);

                DistributionGroup tree = RelevanceTreeInference.computeRelevanceTree(this.network, evidence,
                        treeDistributions, treeDistributions.length, cache, needTotal,
                        queryOptions.getPropagation());

                DistributionIndex treeIndex = new DistributionIndex(this.network.getNodes().size(), tree);

                if (needTotal) {
                    total += tree.logLikelihood;
                }

                // done is reused on every pass; it is emptied here, and its slots are nulled below
                // after removal.
                done.size = 0;
                needTotal = false;

                // Matches go into done instead of being removed here, so notDone is not modified
                // while it is being iterated.
                for (Distribution dd : notDone) {
                    Distribution joinDistribution = treeIndex.find(dd.getSortedVariables());
                    if (joinDistribution != null) {
                        dd.marginalize(joinDistribution, queryOptions.getPropagation());
                        CallStackScope.normalizeTable(dd.getTable(), queryOptions);

                        done.add(dd);
                    }
                }

                for (int j = 0; j < done.size; j++) {
                    notDone.remove(done.values[j]);
                    done.values[j] = null;
                }

                // If d's own tree did not hold its variables, d moves to fallback, so every pass
                // removes at least d.
                if (notDone.contains(d)) {
                    fallback.add(d);
                    notDone.remove(d);
                }
            }

            // Every visited distribution is removed one way or the other, so anything left here
            // was never reached by the loop.
            if (notDone.size() > 0) {
                throw new IllegalStateException("Not all queries were computed.");
            }

            // compute the remaining queries using variable elimination
            if (fallback.size() > 0) {
                // The variable elimination engine is also used for retracted-evidence queries, so
                // its query collection is emptied before and after this batch.
                this.variableElimination.getQueryDistributions().clear();
                for (Distribution dd : fallback) {
                    QueryDistribution ordinary = this.variableElimination.getQueryDistributions().add(dd);
                    ordinary.setComparison(QueryComparison.NONE);
                }

                CallStackScope.copyQueryOptions(queryOptions, this.variableEliminationOptions, true);

                // The fallback keeps a log likelihood only in ALL_EVIDENCE mode, and conflict is
                // never requested from it.
                if (queryOptions.getInconsistentEvidenceMode() != InconsistentEvidenceMode.ALL_EVIDENCE) {
                    this.variableEliminationOptions.setLogLikelihood(false);
                }
                this.variableEliminationOptions.setConflict(false);

                this.variableElimination.setEvidence(this.evidence);
                this.variableElimination.setBaseEvidence(this.baseEvidence);

                this.variableElimination.query(this.variableEliminationOptions, this.variableEliminationOutput);
                // Drops the copied cancellation so that the reused options object does not keep it
                // after this query.
                this.variableEliminationOptions.setCancellation(null);

                this.variableElimination.getQueryDistributions().clear();
            }

        } finally {
            // Publishes the running total even when an exception interrupts the computation.
            totalHolder.value = total;
        }

    }

    /**
     * Builds a relevance tree over the given distributions. Index maps supply edges and unique
     * node-time pairs, any CLGaussian among the distributions turns on Gaussian status arrays, and
     * the triangulator drives a TreePropagator whose finished group is returned. When a log
     * likelihood is requested, each tree node without a marginal adds the log of its table's sum,
     * or the log of its maximum under MAX propagation.
     */
    private static DistributionGroup computeRelevanceTree(final Network network, final Evidence evidence,
            final Distribution[] distributions, final int size, final AbsorbedDistributionCache cache,
            final boolean computeLogLikelihood, final PropagationMethod propagationMethod) {

        IndexMaps indexMaps = new IndexMaps<>(null, null, null, null);

        CallStackScope.buildIndexMaps(network, distributions, size, indexMaps);

        // buildIndexMaps fills four untyped slots; these casts give them their types: edge arrays,
        // an index map, and parallel lists of unique nodes and times.
        int[][] edges = (int[][]) indexMaps.first;
        Map indexMap = (Map) indexMaps.second;
        NodeList uniqueNodeList = (NodeList) indexMaps.third;
        IntegerList uniqueNodeTimes = (IntegerList) indexMaps.fourth;

        int[] stateCounts = CallStackScope.getNodeStateCounts(uniqueNodeList.size, uniqueNodeList.values);
        boolean gaussian = false;

        for (Distribution d : distributions) {
            if (d instanceof CLGaussian) {
                gaussian = true;
                break;
            }
        }

        Pair<Decision[], int[]> statusArrays = new Pair<>(null, null);

        CallStackScope.computeStatusArrays(uniqueNodeList.size, distributions, gaussian, network.getNodes().size(),
                indexMap, evidence, statusArrays);

        Decision[] decisions = statusArrays.first;
        int[] gaussianCounts = statusArrays.second;

        // The propagator looks up distributions and node-time pairs by index through these
        // lambdas.
        TreePropagator algorithm = new TreePropagator(network, (i) -> distributions[i.intValue()], (i) -> {
            return new NodeVariablePair(uniqueNodeList.values[i.intValue()], uniqueNodeTimes.values[i.intValue()]);
        }, evidence, decisions, cache, indexMap, propagationMethod);

        boolean singleClique = false;

        Triangulator.runInference(edges, uniqueNodeList.size, decisions, gaussianCounts, stateCounts, algorithm,
                singleClique);

        DistributionGroup direct = algorithm.finish();

        if (computeLogLikelihood) {
            direct.logLikelihood = algorithm.logLikelihood();

            // For example, a leftover table [0.2, 0.3] adds log(0.5) under SUM and log(0.3) under
            // MAX.
            for (TreeNode d2 : direct.nodes) {
                if (d2.marginal != null) {
                    continue;
                }

                if (propagationMethod == PropagationMethod.MAX) {
                    Table table = d2.distribution.getTable();
                    // The maximum is seeded with entry 0, so the table needs at least one entry.
                    double max = table.get(0);

                    for (int i = 1; i < table.size(); i++) {
                        max = Math.max(max, table.get(i));
                    }

                    direct.logLikelihood += Math.log(max);
                } else {
                    double sum = d2.distribution.getTable().sum();

                    direct.logLikelihood += Math.log(sum);
                }
            }
        }

        direct.applyMethod(propagationMethod);

        return direct;
    }

    /**
     * Returns the largest (time, topological position) key among the variables, or null for an
     * empty list. The position comes from nodeOrder, so this depends on initialize having run for
     * the current structure.
     */
    private VariableTimeKey maxTimeKey(final List variables) {
        VariableTimeKey result = null;

        int n = variables.size();
        for (int i = 0; i < n; i++) {
            VariableContext vt = (VariableContext) variables.get(i);

            VariableTimeKey key =
                    new VariableTimeKey(vt.getTime(), this.nodeOrder[vt.getVariable().getNode().getIndex()]);

            if (result == null) {
                result = key;
            } else {
                if (key.compareTo(result) > 0) {
                    result = key;
                }
            }
        }

        return result;
    }
}
