/*
 * Runs the per-step work of an elimination query over discrete tables and CLGaussian factors.
 * onEliminate records each eliminated node's distribution as a prior. Each onStep gathers the
 * distributions named by the search state's temp and skipped lists into per-step tables and
 * gaussians lists, multiplies them, optionally marginalizes down to the done nodes, and adds
 * normalization and evidence results to logLikelihood. It then appends the message to
 * fixedDistributions, where a later step's skipped index reads it back. forEachDistribution walks
 * priors, stored messages and pending buckets.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.NetworkNodeCollection;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class InferenceRun implements EliminationCallback
{

    private Network network;
    private QueryOptions options;
    private NetworkNodeCollection nodeCollection;
    private Distribution[] distributions;
    /**
     * Messages from completed steps, one appended per step; a slot is nulled once a later step
     * consumes it, and a null slot sends readers to the pendingDistributions bucket at the same
     * index.
     */
    private DistributionList fixedDistributions = new DistributionList(10);
    /**
     * Buckets indexed in step with fixedDistributions; onStep clears a bucket slot after moving
     * its distributions into the working lists.
     */
    private ArrayHolder pendingDistributions = new ArrayHolder(10);
    private DistributionList priorDistributions = new DistributionList(10);
    /**
     * Variables the message keeps when multiplyV is set, filled from the done nodes.
     */
    private VariableContextList marginalVariables = new VariableContextList(10);
    /**
     * Variables of this step's combined table; a table built from scratch in combineTables spans
     * exactly these.
     */
    private VariableContextList tableVariables = new VariableContextList(10);
    /**
     * Per-step scratch filled by addToCache and emptied in onStep's finally block.
     */
    private TableList tables = new TableList(10);
    private GaussianList gaussians = new GaussianList(10);
    /**
     * When queryNodes is null, node indices address the network's node collection directly;
     * queryTimes is read at the same index either way, so it must cover every index used.
     */
    private Node[] queryNodes;
    private Integer[] queryTimes;
    private Decision[] discretizers;
    private Evidence evidence;
    private Map<Integer, Integer> timeIndexMap;
    private AbsorbedDistributionCache cache;
    private boolean isMarginal;
    /**
     * Running sum over all steps of the second value from normalizeDistribution plus evidence
     * weights; nothing here resets it.
     */
    private double logLikelihood = 0;

    public final double getLogLikelihood()
    {
        return logLikelihood;
    }

    public InferenceRun(Network network, QueryOptions options, Distribution[] distributions, Node[] queryNodes, Integer[] queryTimes, int historyCount, Evidence evidence, AbsorbedDistributionCache cache, Map<Integer, Integer> timeIndexMap, Decision[] discretizers, boolean isMarginal)
    {
        this.options = options;
        this.discretizers = discretizers;
        this.timeIndexMap = timeIndexMap;
        this.network = network;
        this.nodeCollection = network.getNodes();
        this.distributions = distributions;
        this.queryNodes = queryNodes;
        this.queryTimes = queryTimes;
        this.evidence = evidence;
        this.cache = cache;
        this.isMarginal = isMarginal;
    }

    /**
     * Visits non-null priors first, then each message slot in order; a null message slot is
     * replaced by every distribution in the pending bucket at that index, when the bucket array
     * reaches that far and the bucket exists.
     */
    public final void forEachDistribution(Callback<Distribution> callback)
    {
        for (int i = 0; i < this.priorDistributions.size; i++)
        {
            Distribution d;

            if ((d = priorDistributions.values[i]) != null)
            {
                callback.invoke(d);
            }
        }

        for (int i = 0; i < this.fixedDistributions.size; i++)
        {
            Distribution d;

            if ((d = this.fixedDistributions.values[i]) != null)
            {
                callback.invoke(d);
            }
            else
            {
                final Bucket b;

                // The bucket array can be shorter than the message list, so the index is
                // bounds-checked before reading.
                if (pendingDistributions.values.length > i && (b = pendingDistributions.values[i]) != null)
                {
                    for (int j = 0; j < b.distributions.size(); j++)
                    {
                        callback.invoke(b.distributions.get(j));
                    }
                }
            }
        }

    }

    /**
     * Fills variableList with the variables of the nodes named by indexList, each tagged with the
     * node's query time and TAIL. A one-variable node contributes its variable unconditionally; a
     * multi-variable node contributes only those found in its cached absorbed distribution for
     * that time. isDiscrete ends true only if every collected variable is discrete, and is written
     * in finally so it is set even if a lookup throws.
     */
    private void collectVariables(IndexList indexList, VariableContextList variableList, Holder<Boolean> isDiscrete)
    {
        boolean allDiscrete = isDiscrete.value;

        try
        {
            allDiscrete = true;

            // Resetting size reuses the list's storage and discards earlier contents.
            variableList.size = 0;

            for (int i = 0, count = indexList.size(); i < count; i++)
            {
                int nxi = indexList.get(i);

                Node n = queryNodes == null ? nodeCollection.get(nxi) : queryNodes[nxi];
                Integer time = queryTimes[nxi];

                if (n.getVariables().size() == 1)
                {
                    Variable v = n.getVariables().get(0);

                    if (v.getValueType() != VariableValueType.DISCRETE)
                    {
                        allDiscrete = false;
                    }

                    variableList.add(new VariableContext(v, time, HeadTail.TAIL));
                }
                else
                {
                    NodeVariableCollection nodeVariables = n.getVariables();
                    int variableCount = nodeVariables.size();

                    int nodeIndexAtTime = CallStackScope.getNodeIndexAtTime( n, time,  network.getNodes().size());

                    VariableContextCollection nodeCliqueVariables;

                    // Time null or 0 reads the static cache entries; any other time reads the
                    // temporal entries.
                    if (time == null || time == 0)
                    {
                        nodeCliqueVariables = cache.entries[nodeIndexAtTime].distribution.getSortedVariables();
                    }
                    else
                    {
                        nodeCliqueVariables = cache.temporalEntries.get(nodeIndexAtTime).distribution.getSortedVariables();
                    }

                    for (int j = 0; j < variableCount; j++)
                    {
                        Variable v = nodeVariables.get(j);

                        if (nodeCliqueVariables.contains(v, time))
                        {
                            if (v.getValueType() != VariableValueType.DISCRETE)
                            {
                                allDiscrete = false;
                            }

                            variableList.add(new VariableContext(v, time, HeadTail.TAIL));
                        }
                    }
                }
            }
        }
        finally
        {
            isDiscrete.value = allDiscrete;
        }
    }

    @Override
    public final void  onEliminate(int nxc)
    {
        // The node's own distribution becomes a prior, visited first by forEachDistribution.
        priorDistributions.add(distributions[nxc]);
    }

    @Override
    public final void  onStep(SearchState searchState, boolean multiplyV, Callback<Integer> precomputeCallback)
    {
        // Checked before any list is touched, so a cancelled query stops between steps.
        CallStackScope.checkCancellation(options);

        try
        {
            // Starting from empty working lists keeps factors of the previous step out of this
            // one.
            tables.size = 0;
            gaussians.size = 0;

            {
                // temp

                IndexList tempList = searchState.getTemp();
                InferenceRun self = this;

                for (int i = 0, count = tempList.size(); i < count; i++)
                {
                    final Distribution d = self.distributions[tempList.get(i)];
                    self.addToCache(d);
                }
            }

            {
                Holder<Boolean> hasPending = new Holder<Boolean>(false);
                IndexList skippedList = searchState.getSkipped();
                InferenceRun self = this;

                for (int i = 0, count = skippedList.size(); i < count; i++)
                {
                    int skippedIndex = skippedList.get(i);
                    // A skipped index names an earlier step's message; taking it nulls the slot so
                    // no later step consumes it again.
                    Distribution d =  self.fixedDistributions.values[skippedIndex];

                    if (d == null)
                    {
                        // A null message slot means the inputs sit in a pending bucket: all of its
                        // distributions join this step and the bucket slot is cleared.
                        hasPending.value = true;
                        Bucket b = self.pendingDistributions.values[skippedIndex];
                        for (Distribution bd : b.distributions)
                        {
                            self.addToCache(bd);
                        }
                        self.pendingDistributions.values[skippedIndex] = null;
                    }
                    else
                    {
                        self.fixedDistributions.values[skippedIndex] = null;
                        self.addToCache(d);
                    }
                }

                if (hasPending.value)
                {
                    // rebuild the table variables from the cached tables, once per variable and time
                    tableVariables.size = 0;

                    HashSet<Integer> added = new HashSet<Integer>();

                    for (int i = 0; i < this.tables.size; i++)
                    {
                        Table t;

                        if ((t = this.tables.values[i]) != null)
                        {
                            for (int j = 0; j < t.getSortedVariables().size(); j++)
                            {
                                VariableContext vc = t.getSortedVariables().get(j);
                                Variable v = vc.getVariable();

                                // Keyed by index at time, so B from tables (A,B) and (B,C) is
                                // added once, giving A, B, C, while one variable at two times
                                // yields two entries.
                                if (added.add(CallStackScope.getVariableIndexAtTime(v, vc.getTime(), v.getNode().getNetwork().getVariables().size())))
                                {
                                    tableVariables.add(vc);
                                }
                            }
                        }
                    }
                }
                else
                {
                    Holder<Boolean> info = new Holder<Boolean>(false);

                    // Without pending buckets, the table variables come from the active nodes,
                    // filtered by collectVariables.
                    collectVariables(searchState.getActive(), tableVariables, info);
                }
            }

            if (multiplyV)
            {
                Holder<Boolean> info = new Holder<Boolean>(false);

                // With multiplyV, the message is reduced to the done nodes' variables.
                collectVariables(searchState.getDone(), marginalVariables, info);
            }

            TableSet.checkTables(this.tables.values, this.tables.size, false);

            // No CLGaussian factor was collected, so the step is handled purely with tables.
            if (this.gaussians.size == 0)
            {
                Table t = combineTables();
                Table newTable;

                if (multiplyV)
                {

                    newTable = new Table(marginalVariables.values, marginalVariables.size);
                    // A fresh table over the kept variables receives t marginalized under the
                    // configured propagation mode.
                    newTable.marginalize(t, options.getPropagation());
                }
                else
                {
                    newTable = t;
                }

                Pair<Double, Double> pair = new Pair<Double, Double>(0.0, 0.0);

                // normalizeDistribution reports two values through pair; only the second feeds
                // logLikelihood.
                CallStackScope.normalizeDistribution(newTable, pair);

                double oldMax =pair.first;
                double oldSum = pair.second;

                this.logLikelihood += oldSum;

                // The message takes the next index of fixedDistributions, where a later skipped
                // list can reach it.
                this.fixedDistributions.add(newTable);

            }
            else
            {
                computeMessage(searchState, multiplyV, precomputeCallback);
            }

        }
        finally
        {
            // Cleared in finally so an exception or cancellation leaves no factors behind for the
            // next step.
            marginalVariables.clear();
            tableVariables.clear();
            this.tables.clear();
            this.gaussians.clear();
        }
    }

    /**
     * Builds the message when at least one CLGaussian factor exists: Gaussians are multiplied
     * parent-first, tables are folded in, evidence is instantiated on continuous heads when the
     * product has no continuous tail, and with multiplyV the pending nodes' variables are
     * marginalized out before a second evidence pass. The normalized result is appended to
     * fixedDistributions as in the discrete path.
     */
    private void computeMessage(SearchState searchState, boolean multiplyV, Callback<Integer> precomputeCallback)
    {

        InferenceRun self = this;
        Distribution result = null;

        // Sorting only the live prefix of the array puts parents before children before the
        // products are formed.
        CallStackScope.sortParentsFirst(Arrays.asList(self.gaussians.values).subList(0, self.gaussians.size));

        for (int i = 0; i < self.gaussians.size; i++)
        {
            Distribution c = self.gaussians.values[i];

            if (c != null)
            {
                if (result == null)
                {
                    result = c;

                    // A read-only first factor is copied, so the later in-place table
                    // multiplication does not alter the shared distribution.
                    if (result.isReadOnly())
                    {
                        result = (CLGaussian)result.copy();
                    }
                }
                else
                {
                    result  = result.multiply(c);
                }
            }
        }

        for(int i = 0; i < self.tables.size; i++)
        {
            Table tUnchecked = self.tables.values[i];

            if (tUnchecked != null)
            {
                if (result == null)
                {
                    result = tUnchecked;
                }
                else
                {
                    // When the result's table already spans every variable of the incoming table
                    // it is multiplied in place; otherwise multiply returns a wider distribution.
                    if (result.getTable().getSortedVariables().containsAll(tUnchecked.getSortedVariables(), true))
                    {
                        result.getTable().multiplyInPlace(tUnchecked, false);
                    }
                    else
                    {
                        result = result.multiply(tUnchecked);
                    }
                }
            }
        }

        CLGaussian g = (CLGaussian)result;

        // Evidence applies only to a product with no continuous tail and at least one continuous
        // head; each head variable first goes through the delayed precompute callback.
        if (evidence.size() > 0 && g.getSortedContinuousTail().size() == 0 && g.getSortedContinuousHead().size() > 0)
        {
            VariableContextCollection headVars = g.getSortedContinuousHead();

            for (int i = 0, count = headVars.size(); i < count; i++)
            {
                VariableContext vc  = headVars.get(i);

                CallStackScope.invokeDelayed(precomputeCallback, vc.getVariable(), vc.getTime(), network, this.discretizers, this.timeIndexMap);
            }

            {
                Holder<Double> logWeight = new Holder<Double>(0.0);

                Distribution localDistribution = CallStackScope.instantiateEvidenceHeads(g, evidence, logWeight);

                double newLogLikelihood = logWeight.value;

                g = (CLGaussian)localDistribution;

                this.logLikelihood = this.logLikelihood + newLogLikelihood;
            }

        }

        Distribution localResult = g;

        if (multiplyV)
        {
            int i, count;

            // The pending nodes are the ones summed out; their node-at-time indices form vSet.
            count = searchState.getPending().size();

            HashSet<Integer> vSet = new HashSet<Integer>();

            for (i = 0; i < count; i++)
            {
                int nxi = searchState.getPending().get(i);

                Node n = queryNodes == null ? nodeCollection.get(nxi) : queryNodes[nxi];

                vSet.add(CallStackScope.getNodeIndexAtTime( n, queryTimes[nxi], this.network.getNodes().size()));
            }


            CLGaussian newG;

            // marginalizeOut returns g itself when nothing is dropped, so the identity check skips
            // a no-op marginalization.
            if ((newG = marginalizeOut(vSet, g, this.network))!= g)
            {
                newG.marginalize(g, options.getPropagation());
                g = newG;
            }

            localResult = g;

            // Evidence is applied again to the marginalized result when it has no continuous tail;
            // unlike the first pass, no continuous head is required.
            if (evidence.size() > 0 && g.getSortedContinuousTail().size() == 0)
            {

                {
                    Holder<Double> logWeight = new Holder<Double>(0.0);

                    Distribution localDistribution = CallStackScope.instantiateEvidenceHeads(g, evidence, logWeight);

                    double newLogLikelihood = logWeight.value;

                    localResult = localDistribution;

                    this.logLikelihood = this.logLikelihood + newLogLikelihood;
                }
            }
        }


        Pair<Double, Double> pair = new Pair<Double, Double>(0.0, 0.0);

        CallStackScope.normalizeDistribution(localResult, pair);

        double oldMax =pair.first;
        double oldSum = pair.second;


        this.logLikelihood += oldSum;

        this.fixedDistributions.add(localResult);
    }

    /**
     * Builds a new CLGaussian over the variables to keep: discrete table variables and then
     * continuous heads whose node-at-time index is not in vSet, followed by every continuous tail.
     * Example: table (A,B), head (X) and vSet holding B's node index give [A, X] plus the tails.
     */
    private static CLGaussian marginalizeOut(HashSet<Integer> vSet, CLGaussian g, Network network)
    {
        List<VariableContext> newSortedVariable = new ArrayList<VariableContext>();


        VariableContextCollection tableVars = g.getTable().getSortedVariables();


        int discreteCount = tableVars.size();

        for (int i = 0; i < discreteCount; i++)
        {
            VariableContext vc = tableVars.get(i);
            Variable v = vc.getVariable();
            Integer top = vc.getTime();

            if (!vSet.contains(CallStackScope.getNodeIndexAtTime( v.getNode(), top, network.getNodes().size())))
            {
                newSortedVariable.add(vc);
            }
        }


        VariableContextCollection headVars = g.getSortedContinuousHead();

        int continuousCount = headVars.size();

        for (int i = 0; i < continuousCount; i++)
        {
            VariableContext vc = headVars.get(i);
            Variable v = vc.getVariable();
            Integer top = vc.getTime();

            if (!vSet.contains(CallStackScope.getNodeIndexAtTime( v.getNode(), top, network.getNodes().size())))
            {
                newSortedVariable.add(vc);
            }
        }

        // Equal counts mean no variable was dropped, so the original g is returned.
        if (newSortedVariable.size() == continuousCount + discreteCount)
        {
            return g;
        }

        // Tail variables are kept whatever vSet holds.
        newSortedVariable.addAll(g.getSortedContinuousTail());

        return new CLGaussian(newSortedVariable);
    }

    /**
     * Multiplies every working table into one over tableVariables. A table whose variable count
     * equals tableVariables.size becomes the base: its slot is nulled so it is not multiplied into
     * itself, and it is copied first if read-only. Otherwise a new table over tableVariables is
     * created, the first multiplyInPlace call gets true and every later call gets false.
     */
    private Table combineTables()
    {

        int neededVarCount = this.tableVariables.size;

        Table newTable = null;

        boolean first = true;
        int i = 0;

        while (i < this.tables.size)
        {
            Table oldTable;

            if ((oldTable = this.tables.values[i]) != null)
            {

                if (oldTable.getSortedVariables().size() == neededVarCount)
                {
                    newTable = oldTable;
                    this.tables.values[i] = null;
                    if (newTable.isReadOnly())
                    {
                        newTable = newTable.copy().getTable();
                    }
                    first = false;
                    break;
                }
            }

            i++;
        }


        if (newTable == null)
        {
            newTable = new Table(this.tableVariables.values, this.tableVariables.size);
        }

        for (i = 0; i < this.tables.size; i++)
        {
            Table oldTable;

            if ((oldTable = this.tables.values[i]) != null)
            {
                newTable.multiplyInPlace(oldTable, first);
                first = false;
            }
        }

        return newTable;
    }

    /**
     * A CLGaussian goes to gaussians; any other distribution contributes its table to tables.
     */
    private void addToCache(Distribution d)
    {
        CLGaussian g = d instanceof CLGaussian ? (CLGaussian)d : null;

        if (g != null)
        {
            gaussians.add(g);
        }
        else
        {
            tables.add(d.getTable());
        }
    }

}
