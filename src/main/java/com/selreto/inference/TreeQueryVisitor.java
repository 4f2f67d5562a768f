/*
 * Measures the cost of a step-by-step search over saved distributions. Each onStep merges the
 * variable contexts of that step's saved distributions with the contexts recorded for earlier
 * skipped steps, prices the merged set by its parameter count, and keeps the largest price in
 * maxWeight. Each step's map is appended to contexts, so later steps refer to earlier ones by
 * position through getSkipped. Contexts are keyed by variable-at-time index, and a HEAD context
 * replaces a tail one under the same key.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TreeQueryVisitor implements EliminationCallback {

    /**
     * One map per onStep call, in call order; the values from getSkipped are positions in this
     * list.
     */
    private List<Map<Integer, VariableContext>> contexts;
    /**
     * When null, node indexes refer to the network's own node list.
     */
    private Node[] nodes;
    /**
     * Largest parameter count over the onStep calls so far; it starts at 0, so the peak is never
     * negative.
     */
    private double maxWeight;
    private Evidence timeMap;
    private Decision[] decisions;
    /**
     * Time per node index, read in buildSubtreeContexts; null or 0 selects a non-temporal cache
     * entry.
     */
    private Integer[] ordered;
    private Distribution[] saved;
    private Network network;
    private TreeQueryOptions options;
    private AbsorbedDistributionCache cache;
    private Map<Integer, Integer> variableTime;

    public TreeQueryVisitor(Network network,
                            TreeQueryOptions options,
                            Distribution[] saved,
                            AbsorbedDistributionCache cache,
                            Node[] nodes,
                            Integer[] ordered,
                            int timeSliceCount,
                            Evidence timeMap,
                            Decision[] decisions,
                            Map<Integer, Integer> variableTime)
    {
        this.contexts = new ArrayList();
        this.maxWeight = 0.0;
        this.network = network;
        this.options = options;
        this.saved = saved;
        this.cache = cache;
        this.nodes = nodes;
        this.ordered = ordered;
        this.timeMap = timeMap;
        this.decisions = decisions;
        this.variableTime = variableTime;
    }

    @Override
    public final void onStep(SearchState state, boolean isRoot, Callback<Integer> callback) {
        // Checked before any work, so a cancelled query stops between steps.
        CallStackScope.checkCancellation(options);

        Map<Integer, VariableContext> t = new HashMap<Integer, VariableContext>();
        int x = 0;
        while (x < state.getTemp().size()) {
            // getTemp holds indexes into saved, and every sorted variable of each such
            // distribution is merged into t.
            VariableContextCollection col = saved[state.getTemp().get(x)].getSortedVariables();
            int y = 0;
            while (true) {
                if (y < col.size()) {
                    VariableContext vc = col.get(y);
                    addContext(t, vc, network);
                    ++y;
                    continue;
                }
                ++x;
                break;
            }
        }
        int i = 0;
        while (i < state.getSkipped().size()) {
            // Reuses the merged map that an earlier step stored in contexts, rather than
            // recomputing it.
            for (VariableContext vc : contexts.get(state.getSkipped().get(i)).values()) {
                addContext(t, vc, network);
            }
            ++i;
        }
        // Runs after both merges, so the head count and tail count see the complete union.
        addHeadTimeContexts(callback, t, timeMap, network, decisions, variableTime);
        // The cost is taken from the full union t, even when the root step stores the trimmed map.
        double count = countParameters(t.values());
        Map<Integer, VariableContext> last = t;
        if (isRoot && state.getDone().size() > 0) {
            // keep only the contexts of the subtree's node variables that appear in their cached tables
            last = buildSubtreeContexts(state, t);
        }
        contexts.add(last);
        maxWeight = Math.max(maxWeight, count);
    }

    /**
     * Multiplies the state counts of the discrete variables, subtracts 1, and adds the Gaussian
     * terms for each discrete configuration. For example, discrete variables with 2 and 3 states
     * give 6 configurations; one continuous variable adds 6 × (2 + 0) = 12, for a total of 5 + 12
     * = 17. With two continuous variables, each configuration gets 2·2 + (4 − 2)/2 = 5.
     */
    private static double countParameters(Iterable<VariableContext> t) {
        double discreteConfigurations = 1;
        double continuousCount = 0;
        for (VariableContext vc : t) {
            Variable v = vc.getVariable();
            if (v.getValueType() == VariableValueType.DISCRETE) {
                int statesCount = v.getStates().size();
                // Zero states would make the product 0 and the result negative, so the query is
                // rejected instead.
                if (statesCount == 0) {
                    throw new UnsupportedOperationException(String.format(
                             "Tree query cannot be run because variable [%s] has zero states.",
                             v.getName()));
                }
                discreteConfigurations *= statesCount;
            } else {
                continuousCount += 1;
            }
        }

        double gaussianParameters = 0.0;
        if (continuousCount > 0) {
            // The first term is for the means and variances, the second for the covariances.
            gaussianParameters += discreteConfigurations
                    * (2 * continuousCount + (continuousCount * continuousCount - continuousCount) / 2);
        }
        return (discreteConfigurations - 1) + gaussianParameters;
    }

    /**
     * Acts only when the evidence is not empty. If there is at least one continuous context and
     * every continuous context is a head, each one is passed to target through invokeDelayed with
     * its variable and time. A mix of heads and tails passes nothing on.
     */
    private static void addHeadTimeContexts(Callback<Integer> target,
                                              Map<Integer, VariableContext> originalContext,
                                              Evidence timeMap, Network network, Decision[] decisions,
                                              Map<Integer, Integer> variableTime)
    {
        if (timeMap.size() > 0) {
            int headCount = 0;
            int tailCount = 0;
            // When every continuous context is a head, each one is passed on to the target.
            for (VariableContext vc : originalContext.values()) {
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    if (vc.isHead()) {
                        headCount++;
                    } else {
                        tailCount++;
                    }
                }
            }
            if (tailCount == 0 && headCount > 0) {
                for (VariableContext vc : originalContext.values()) {
                    if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                        if (vc.isHead()) {
                            CallStackScope.invokeDelayed(target, vc.getVariable(), vc.getTime(), network, decisions, variableTime);
                        } else {
                            throw new IllegalStateException();
                        }
                    }
                }
            }
        }
    }

    /**
     * For each finished node index in getDone, finds the node, its time and its cached
     * distribution. It keeps only those of the node's variables that appear in that distribution
     * at that time, each rebuilt with the node's time and the head/tail role taken from t.
     */
    private Map<Integer, VariableContext> buildSubtreeContexts(SearchState state,
                                                               Map<Integer, VariableContext> t) {
        Map<Integer, VariableContext> allContext = new HashMap<Integer, VariableContext>();

        int x = 0;
        while (x < state.getDone().size())
        {
            int index = state.getDone().get(x);
            // Looks the node up in the nodes array when one was given, and otherwise in the
            // network's node list.
            Node node = (nodes == null) ? network.getNodes().get(index) : nodes[index];
            Integer currentTime = ordered[index];
            int cacheNodeIndex =  CallStackScope.getNodeIndexAtTime(node, currentTime, this.network.getNodes().size());
            // Time null or 0 reads the static cache entries; any other time reads the temporal
            // entries, both at the index computed for that time.
            VariableContextCollection columnsSubtree = 
                    (currentTime == null || currentTime == 0) ? cache.entries[cacheNodeIndex].distribution.getSortedVariables()
                     : cache.temporalEntries.get(cacheNodeIndex).distribution.getSortedVariables();

            for (Variable newLocalVariable : node.getVariables()) {
                int iv = CallStackScope.getVariableIndexAtTime(newLocalVariable, currentTime, this.network.getVariables().size());
                if (columnsSubtree.contains(newLocalVariable, currentTime)) {
                    VariableContext vc = t.get(iv);
                    VariableContext externalVc = new VariableContext(newLocalVariable, currentTime, vc.getHeadTail());
                    allContext.put(iv, externalVc);
                }
            }
            ++x;
        }
        return allContext;
    }

    /**
     * Merges one context under its variable-at-time index. A tail followed by a head is replaced
     * by the head. A head followed by a tail keeps the head. Two tails keep the first one. Two
     * heads under the same index throw IllegalStateException.
     */
    private static void addContext(Map<Integer, VariableContext> t, VariableContext vc, Network network) {
        int index = CallStackScope.getVariableIndexAtTime(vc.getVariable(), vc.getTime(), network.getVariables().size());
        VariableContext c = t.get(index);
        if (c != null) {
            if (c.getHeadTail() != HeadTail.HEAD) {
                if (vc.getHeadTail() == HeadTail.HEAD) {
                    t.put(index, vc);
                }
            } else if (vc.getHeadTail() == HeadTail.HEAD) {
                throw new IllegalStateException();
            }
        } else {
            t.put(index, vc);
        }
    }

    /**
     * Returns the peak over the onStep calls made so far.
     */
    public final double getMaxWeight() {
        return maxWeight;
    }

    @Override
    public final void onEliminate(int factor) {
        // An input factor left uneliminated is not supported by this callback.
        throw new UnsupportedOperationException();
    }

}
