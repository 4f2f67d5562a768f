/*
 * Answers probability queries over a network by variable elimination. query first offers the
 * request to the noisy-distribution output handler and then to the causal and decision helpers;
 * any of these can answer it and end the call early. Otherwise it propagates the evidence and goes
 * through each enabled query distribution in turn. Each one is either reduced and given the
 * evidence directly, marginalized from a cached joint result, or built by collecting node
 * distributions through the propagation sorter and combining them. Log likelihood and conflict are
 * computed afterwards if asked for. The structure-sized buffers come from initialize, are rebuilt
 * after markStructureChanged, and are cleared at the end of every query.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.VariableContext;

import java.util.Map;

/**
 * An implementation of {@link Inference} which uses variable elimination to query a network.
 */
public final class VariableEliminationInference implements Inference {

    private final Network network;
    
    /**
     * These helpers may each take over a whole query before variable elimination runs.
     */
    private CausalInferenceHelper causalInference;
    private CausalQueryValidator queryTracer;
    private DecisionInference directInference;
    
    private QueryOutputHandler outputHandler = new QueryOutputHandler(new VariableEliminationInferenceFactory());
    private QueryLifecycle queryLifecycle;
    private QueryDistributionCollection queryDistributions;
    private QueryFunctionCollection queryFunctions;
    private Evidence evidence;
    /**
     * Scratch evidence handed to propagateEvidence on every query; initialize reallocates it.
     */
    private Evidence workingEvidence;
    private Evidence baseEvidence = null;
    private ConflictCalculator conflictCalculator;
    private QueryCache postProcessor;

    /**
     * These buffers are sized from the network's variable and node counts in initialize, so they
     * must be rebuilt when the structure changes.
     */
    private VariableBuffer variableIndexes;
    private NodeList nodeBuffer;
    private IntegerList nodeIntBuffer;

    /**
     * These lists start with capacity 4 and are reused across distributions and queries;
     * queryVariables grows its array when a distribution has more variables.
     */
    private VariableContextList queryVariables = new VariableContextList(4);
    private VariableContextList reducedVariables = new VariableContextList(4);
    private VariableContextList sortedVariables = new VariableContextList(4);
    private VariableContextList projectedVariables = new VariableContextList(4);

    private NodeList nodeList = new NodeList(4);
    private IntegerList nodeIndexes = new IntegerList(4);

    /**
     * Passed through a Holder to the causal, decision and bookkeeping helpers, any of which may
     * replace it; initialize resets it to null.
     */
    private Map<Node, TopologicalSortNodeInfo> topologicalInfo;
    /**
     * Set by markStructureChanged; the next query calls initialize before it touches any buffer.
     */
    private boolean structureDirty;
    private boolean factoryDirty;

    private PropagationState sorter;

    /**
     * Its singleOutput flag is set for each query, and the cache is reset in query's finally
     * block.
     */
    private AbsorbedDistributionCache cache;

    /**
     * Created together with subOptions and subOutput the first time a distribution needs retracted
     * evidence, then reused for later queries.
     */
    private VariableEliminationInference subInference;
    private VariableEliminationQueryOptions subOptions;
    private VariableEliminationQueryOutput subOutput;

    private JointResultCache jointResults;
    /**
     * When true, jointResults is checked for a reusable projection and is passed to runInference
     * so results can be stored in it.
     */
    private boolean useProjection = true;


    /** The network holds its monitors weakly, so this keeps its own. */
    private final NetworkChangeListener monitor;

    /**
     * Creates a new instance of {@link VariableEliminationInference}.
     * @param network Network to perform queries over.
     */
    public VariableEliminationInference(Network network) {

        if (network == null) {
            throw new NullPointerException("network");
        }

        this.network = network;

        // blank evidence
        evidence = new DefaultEvidence(network);
        monitor = new NetworkChangeListener(network,this);

        // default query
        queryDistributions = new DefaultQueryDistributionCollection( network);
        queryFunctions = new DefaultQueryFunctionCollection(this.network);
        conflictCalculator = new ConflictCalculator(network,new VariableEliminationInferenceFactory());

        causalInference = new CausalInferenceHelper(this.network,new VariableEliminationInferenceFactory());
        queryTracer = new CausalQueryValidator(this.network);
        directInference = new DecisionInference(this.network,new VariableEliminationInferenceFactory());

        // initialize throws InvalidNetworkException for a network that is not a DAG, so
        // construction fails for a cyclic network.
        initialize();

        factoryDirty = false;

    }

    @Override
    public final Evidence getEvidence() {
        return evidence;
    }

    @Override
    public final void setEvidence(Evidence value) {
        if (value == null) {
            throw new NullPointerException();
        }
        evidence = value;
    }

    @Override
    public final Evidence getBaseEvidence() {
        return baseEvidence;
    }

    /**
     * Unlike setEvidence, this accepts null; the decision helper and the query cache then receive
     * null base evidence.
     */
    @Override
    public final void setBaseEvidence(Evidence value) {
        baseEvidence = value;
    }

    @Override
    public final QueryDistributionCollection getQueryDistributions() {
        return queryDistributions;
    }

    @Override
    public final void setQueryDistributions(QueryDistributionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        queryDistributions = value;
    }

    @Override
    public final QueryFunctionCollection getQueryFunctions() {
        return queryFunctions;
    }

    @Override
    public final void setQueryFunctions(QueryFunctionCollection value) {
        if (value == null) {
            throw new NullPointerException();
        }
        queryFunctions = value;
    }

    @Override
    public final QueryLifecycle getQueryLifecycle() {
        return queryLifecycle;
    }

    @Override
    public final void setQueryLifecycle(QueryLifecycle value) {
        // A null lifecycle means query raises no begin or end events.
        queryLifecycle = value;
    }

    @Override
    public final Network getNetwork() {
        return network;
    }

    /**
     * Allocates the buffers which depend on the network structure.
     */
    private void initialize() {
        // This throws before any buffer is replaced, so structureDirty stays true and the next
        // query tries the rebuild again.
        if (!network.isDag()) {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }
        int nodeCount = network.getNodes().size();
        int variableCount = network.getVariables().size();
        variableIndexes = new VariableBuffer(variableCount);
        nodeBuffer = new NodeList(nodeCount);
        nodeIntBuffer = new IntegerList(nodeCount);
        sorter = new PropagationState(nodeCount);
        workingEvidence = new DefaultEvidence(network);
        jointResults = new JointResultCache(network);
        cache = new AbsorbedDistributionCache(nodeCount);
        topologicalInfo = null;
        structureDirty = false;
    }

    /**
     * Only sets the flag; the rebuild itself is deferred to the start of the next query's
     * elimination path.
     */
    final void markStructureChanged() {
        structureDirty = true;
    }

    final void markFactoryChanged() {
        factoryDirty = true;
    }

    /**
     * Once the query distributions have been set up, call this method to execute the query.
     * @param queryOptions Specifies the kinds of things being queried.
     * @param queryOutput Receives the result of the query.
     * @throws NullPointerException Thrown if <code>queryOptions</code> or <code>queryOutput</code> is null.
     * @throws InconsistentEvidenceException Thrown if evidence is found to be inconsistent during the course of the query.
     * @throws InvalidNetworkException Thrown if the network is no longer a directed acyclic graph.
     */
    @Override
    public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {

        if (queryOptions == null) {
            throw new NullPointerException("queryOptions");
        }

        if (queryOutput == null) {
            throw new NullPointerException("queryOutput");
        }

        // The begin event is raised before the try block, so the end event in finally fires only
        // for queries that got past begin, early returns from helpers included.
        if (queryLifecycle != null) {
            queryLifecycle.begin(new VariableEliminationQueryLifecycleBegin(this,queryOptions));
        }

        try {

            queryTracer.validateCausalQuery(evidence,getClass().getName(), queryOptions.getCausalEffectKind(),false);

            // When the handler answers the query it returns true; the finally block still resets
            // the buffers and raises the end event.
            if (outputHandler.queryNoisyDistributions(this, queryOptions, queryOutput)) {
                return;
            }

            // Check if we should query this network using the causal inference helper.
            Holder causalHolder = new Holder<>(topologicalInfo);
            boolean causalHandled = this.causalInference.query(this, this.evidence, queryOptions, queryOutput, true, causalHolder);
            topologicalInfo = (Map) causalHolder.value;
            if (causalHandled) {
                return;
            }

            // Maybe we should use a decision inference to query this network.
            Holder decisionHolder = new Holder<>(topologicalInfo);
            boolean decisionHandled = this.directInference.query(this, this.evidence, baseEvidence, queryOptions, queryOutput, true, decisionHolder);
            topologicalInfo = (Map) decisionHolder.value;
            if (decisionHandled) {
                return;
            }

            Network.validateTrialSession();

            CallStackScope.checkCancellation(queryOptions);

            // prepare dirty sub components
            if (factoryDirty) {
                factoryDirty = false;
            }

            // Rebuilding here, after every helper has declined the query, ensures no stale buffer
            // sized for an older structure is used below.
            if (structureDirty) {
                initialize();
            }

            queryOutput.reset();

            Double evidenceProbability = null;

            // deal with evidence ...
            evidence.getVariables(variableIndexes.values);
            // The count comes from the evidence itself, not from what getVariables wrote, so the
            // buffer must be at least as large as the evidence.
            variableIndexes.size = this.evidence.size();
            Integer terminalTime = CallStackScope.maxEvidenceTime( evidence, variableIndexes.values, variableIndexes.size, queryOptions.getTerminalTime());

            // This is true when at most one result is requested; hasSingleOutput shows how
            // requests are counted.
            cache.singleOutput = hasSingleOutput(queryDistributions, queryOptions);

            // propagate evidence
            Holder inconsistent = new Holder<>(Boolean.TRUE);

            Evidence queryEvidence = CallStackScope.propagateEvidence(this.network, evidence, workingEvidence,
                    variableIndexes.values, variableIndexes.size, inconsistent);

            if ((Boolean) inconsistent.value) {
                evidenceProbability = Double.NEGATIVE_INFINITY;
            }

            CallStackScope.checkCancellation(queryOptions);

            int n = queryDistributions.size();
            boolean retractedFlag = false;
            boolean queryLogLikelihood = false;
            // The loop runs from the last distribution to the first, and retractedFlag carries
            // state from one retracted-evidence distribution to the next.
            for (int i = n - 1; i >= 0; i--) {

                QueryDistribution queryDistribution = queryDistributions.get(i);

                if (!queryDistribution.getIsEnabled()) {
                    continue;
                }

                // Clearing the old value lets the final pass give the shared evidence probability
                // only to distributions left at null.
                queryDistribution.setLogLikelihood(null);

                CallStackScope.checkCancellation(queryOptions);

                Distribution distribution = queryDistribution.getDistribution();

                // A distribution that needs retracted evidence is answered by the nested instance,
                // with its own options and output, and is skipped for the rest of this loop.
                if (CallStackScope.shouldRetractEvidence(distribution, queryOptions, evidence)) {
                    if (this.subInference == null) {
                        this.subInference = new VariableEliminationInference(this.network);
                        this.subOptions = new VariableEliminationQueryOptions();
                        this.subOutput = new VariableEliminationQueryOutput();
                    }
                    BoolHolder retractedHolder = new BoolHolder();
                    retractedHolder.value = retractedFlag;
                    CallStackScope.queryWithRetractedEvidence(queryDistribution, queryOptions, this.subInference, this.subOptions, this.subOutput, evidence, subInference.getEvidence(), retractedHolder);
                    retractedFlag = retractedHolder.value;
                    continue;
                }

                if (distribution == null) {
                    throw new IllegalArgumentException("Distributions cannot be null.");
                }

                // copy the sorted variables into the reusable buffer
                queryVariables.size = distribution.getSortedVariables().size();
                if (queryVariables.values.length < queryVariables.size) {
                    queryVariables.values = new VariableContext[queryVariables.size];
                }

                distribution.getSortedVariables().toArray(queryVariables.values);

                CallStackScope.validateQueryDistribution(distribution, evidence, queryOptions, false);

                Table table = distribution.getTable();

                // Elimination runs only when the distribution is not a table and hasTable reports
                // no table for this evidence and propagation method; otherwise its table is left
                // as it is.
                if (!DistributionHelper.isTable(distribution)
                        && !DistributionHelper.hasTable(distribution, queryEvidence, network, queryOptions.getPropagation())) {

                    Distribution target = distribution;
                    VariableContextList variables = queryVariables;

                    Pair pair = new Pair<>(null, Boolean.FALSE);
                    // tryReduce reports whether a reduction applies, and through pair.second
                    // whether that reduction alone finishes the query, in which case the evidence
                    // is applied directly.
                    boolean reduced = DistributionHelper.tryReduce(distribution, queryEvidence, projectedVariables, reducedVariables, sortedVariables, pair);
                    Distribution reducedDistribution = (Distribution) pair.first;
                    boolean done = (Boolean) pair.second;

                    if (reduced && done) {
                        DistributionHelper.applyEvidence(distribution, queryEvidence);
                    } else {
                        // A reduction that does not finish the query is still used: the reduced
                        // distribution and its projected variables replace the originals for
                        // elimination.
                        if (reduced) {
                            target = reducedDistribution;
                            variables = projectedVariables;
                        }

                        // Both parallel node lists are emptied before they are filled with the
                        // nodes and times of this target's variables.
                        nodeList.size = 0;
                        nodeIndexes.size = 0;
                        CallStackScope.forEachNodeTimeArray(variables.values, variables.size, (node, time) -> addQueryNode(node, time));

                        // use a cached projection if one is available
                        boolean projected = false;
                        Distribution projection;
                        // When the joint cache can project onto the target's variables, the target
                        // is marginalized from that projection and propagation is skipped.
                        if (useProjection && jointResults != null
                                && (projection = jointResults.project(target.getSortedVariables())) != null) {
                            FactorCombiner.marginalize2(target, projection, queryOptions.getPropagation());
                            projected = true;
                        }

                        if (!projected) {
                            // The propagation horizon combines the evidence terminal time with the
                            // target distribution's own time limit.
                            Integer propagationTime = CallStackScope.maxTime(terminalTime,
                                    CallStackScope.maxDistributionTime(target, queryOptions.getTerminalTime()));

                            EvidenceCollector collector = new EvidenceCollector(queryEvidence, cache, network.getNodes().size());

                            // The sorter walks from the query nodes and hands each node and time
                            // it reaches to the collector, which gathers the distributions that
                            // take part in elimination.
                            sorter.propagate(nodeList.values, nodeIndexes.values, nodeList.size, propagationTime, evidence, false,
                                    (node, time, flag) -> collector.addNode(node, time, flag.booleanValue()),
                                    false, queryOptions.getTerminalTime(), queryOptions.getPropagation());

                            CallStackScope.checkCancellation(queryOptions);

                            Distribution[] collectedDistributions = new Distribution[collector.getSize()];
                            collector.copyTo(collectedDistributions);

                            Holder sum = new Holder<>(0.0);
                            // Gaussian absorption returns the factors that will actually be
                            // combined, plus a scalar in sum that is passed on to runInference
                            // through adjustHolder.
                            Distribution[] absorbed = CallStackScope.absorbEvidenceIntoGaussians(collectedDistributions, target, queryEvidence, sum);
                            double adjust = (Double) sum.value;

                            Holder adjustHolder = new Holder<>(adjust);
                            FactorCombiner.runInference(network, queryOptions, absorbed, target, queryEvidence, cache,
                                    useProjection ? jointResults : null, true, adjustHolder);
                        }

                        // A reduced target holds the result, so it is copied back into the
                        // caller's distribution before normalization.
                        if (target != distribution) {
                            // copy into table etc...
                            DistributionHelper.applyResult(distribution, target, queryEvidence);
                        }

                        // The table was read before any reduction, so this normalizes the caller's
                        // distribution, whichever target was eliminated.
                        CallStackScope.normalizeTable(table, queryOptions);
                    }
                }

                if (queryDistribution.getQueryLogLikelihood()) {
                    queryLogLikelihood = true;
                }
            }

            // The evidence probability is computed at most once per query, and only if the log
            // likelihood, conflict or some distribution's log likelihood needs it.
            boolean needsEvidenceProbability = queryOptions.getLogLikelihood() || queryOptions.getConflict() || queryLogLikelihood;
            if (needsEvidenceProbability) {
                if ( evidenceProbability == null) {
                    evidenceProbability = computeEvidenceProbability(queryOptions, evidence, queryEvidence, terminalTime);
                }
                if (queryOptions.getLogLikelihood()) {
                    queryOutput.setLogLikelihood(evidenceProbability);
                }
            }

            QueryOutputHandler.prepare(queryOptions, queryOutput);

            if (queryOptions.getConflict()) {
                // evidenceProbability cannot be null here, because getConflict alone makes
                // needsEvidenceProbability true.
                queryOutput.setConflict(this.conflictCalculator.compute( evidenceProbability,  evidence,  variableIndexes.values,  variableIndexes.size,  queryOptions));
            }

            if (queryLogLikelihood) {
                // apply evidence probability to the distributions which requested it
                for (int i = 0; i < queryDistributions.size(); i++) {
                    QueryDistribution queryDistribution = queryDistributions.get(i);
                    if (queryDistribution.getIsEnabled() && queryDistribution.getQueryLogLikelihood() && queryDistribution.getLogLikelihood() == null) {
                        queryDistribution.setLogLikelihood( evidenceProbability);
                    }
                }
            }

            CallStackScope.adjustZeroProbabilityGaussians( queryDistributions);

            Holder completionHolder = new Holder<>(topologicalInfo);
            QueryBookkeeper.execute(this, queryOptions, queryOutput, completionHolder);
            topologicalInfo = (Map) completionHolder.value;
            
            // The query cache is created on the first query that gets this far and is then reused.
            if (postProcessor == null) {
                postProcessor = new QueryCache(network,new VariableEliminationInferenceFactory());
            }

            postProcessor.store(queryDistributions, queryOptions, baseEvidence);

        } finally {

            // These resets run on early returns and on exceptions alike, so the next query starts
            // with empty buffers and caches.
            cache.reset();
            jointResults.reset();
            variableIndexes.clear();

            nodeBuffer.clear();
            queryVariables.clear();
            reducedVariables.clear();
            sortedVariables.clear();
            projectedVariables.clear();

            nodeList.clear();

            if (queryLifecycle != null) {
                queryLifecycle.end(new VariableEliminationQueryLifecycleEnd(this,queryOptions,queryOutput));
            }
        }
    }

    /**
     * Relies on variableIndexes still holding this query's evidence variables, so it is only valid
     * inside query, before the finally block clears them.
     */
    private double computeEvidenceProbability(QueryOptions queryOptions, Evidence evidenceMap, Evidence queryEvidence, Integer evidenceTerminalTime) {

        int n = evidenceMap.size();

        // Under SUM propagation, empty evidence has probability 1, so its log is 0 and no
        // propagation is needed.
        if (n == 0 && queryOptions.getPropagation() == PropagationMethod.SUM) {
            // no evidence, so the log probability is known
            return 0.0;
        }

        // Gathers the nodes relevant to the evidence into nodeBuffer and nodeIntBuffer, which
        // computeLogWeight then propagates up to the evidence terminal time.
        CallStackScope.collectQueryNodes(evidenceMap, variableIndexes.values, variableIndexes.size, evidenceTerminalTime, nodeBuffer, nodeIntBuffer, network, queryOptions.getPropagation());

        return DistributionTerm.computeLogWeight(network, queryOptions, sorter, queryEvidence, cache, nodeBuffer.values, nodeIntBuffer.values, nodeBuffer.size, evidenceTerminalTime, true);
    }

    /**
     * Counts the requested outputs: the overall log likelihood is one, each enabled distribution
     * is one, and its own log likelihood adds one more. For example, the option plus one enabled
     * distribution gives 2, so the result is false, while zero requests gives true.
     */
    private static boolean hasSingleOutput(QueryDistributionCollection queryDistributions, QueryOptions queryOptions) {

        int n = 0;

        if (queryOptions.getLogLikelihood()) {
            n++;
        }

        int i;
        int m = queryDistributions.size();
        for (i = 0; i < m; i = i + 1) {
            if ( queryDistributions.get(i).getIsEnabled()) {
                n++;
                if (queryDistributions.get(i).getQueryLogLikelihood()) {
                    n++;
                }
                // The scan stops as soon as a second output is found, because the exact count is
                // not needed.
                if (n > 1) {
                    break;
                }
            }
        }

        return n <= 1;
    }

    /**
     * Keeps nodeList and nodeIndexes parallel, so index k of each describes the same query node
     * and its time, which may be null.
     */
    private void addQueryNode(Node node, Integer time) {
        nodeList.add(node);
        nodeIndexes.add(time);
    }

}
