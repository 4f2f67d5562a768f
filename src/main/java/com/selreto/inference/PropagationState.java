package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Finds the requisite (node, time) pairs of a query: the pairs whose distributions must be
 * multiplied together to answer it. Under sum propagation these are the query and evidence pairs
 * and their ancestors (the others are barren: they sum to one); under max propagation nothing is
 * barren, so every node takes part. A node under a do-intervention is reported but not multiplied
 * in, and its parents are not reached through it.
 */
final class PropagationState
{

    private final int nodeCount;

    /**
     * Keys of the pairs already reached in the current call.
     */
    private final HashSet<Long> reached = new HashSet<>();

    /**
     * Pairs waiting to be reported: a pair is reported once its parents have been reached.
     */
    private final List<Node> stackNodes = new ArrayList<>();
    private final List<Integer> stackTimes = new ArrayList<>();
    private final List<Boolean> stackExpanded = new ArrayList<>();

    PropagationState(int nodeCount)
    {
        this.nodeCount = nodeCount;
    }

    /**
     * Calls onNode once for each requisite pair; the flag is true when the pair's distribution is
     * to be multiplied in, false for a node under a do-intervention at that time.
     * @param nodes Query nodes; the first n are used, each at the time at the same position.
     * @param times Times of the query nodes (null for untimed nodes).
     * @param n Number of query pairs.
     * @param maxTime The latest time of the evidence that takes part and, under max propagation,
     *                of the temporal nodes; null leaves the evidence unbounded and adds no temporal
     *                node under max propagation.
     * @param evidence Evidence whose nodes also take part, or null for none.
     * @param unused1 Passed as false by every caller.
     * @param onNode Receives each pair and its flag.
     * @param unused2 Passed as false by every caller.
     * @param terminalTime Time of the terminal nodes, or null.
     * @param propagation Sum or max propagation.
     */
    void propagate(Node[] nodes, Integer[] times, int n, Integer maxTime, Evidence evidence, boolean unused1,
                   TriConsumer<Node, Integer, Boolean> onNode, boolean unused2, Integer terminalTime,
                   PropagationMethod propagation)
    {
        reached.clear();
        stackNodes.clear();
        stackTimes.clear();
        stackExpanded.clear();

        try
        {
            // seeds: the query pairs
            for (int i = 0; i < n; i++)
            {
                push(nodes[i], times[i], terminalTime);
            }

            // seeds: every evidenced node at each evidenced time
            if (evidence != null && evidence.size() > 0)
            {
                Variable[] variables = new Variable[evidence.size()];
                evidence.getVariables(variables);
                for (Variable variable : variables)
                {
                    Node node = variable.getNode();
                    if (node.getTemporalType() == TemporalType.TEMPORAL)
                    {
                        Integer last = evidence.getMaxTime(variable);
                        if (last == null)
                        {
                            continue;
                        }
                        if (maxTime != null)
                        {
                            last = Math.min(last, maxTime);
                        }
                        for (int t = 0; t <= last; t++)
                        {
                            if (evidence.getEvidenceType(variable, t) != EvidenceType.NONE)
                            {
                                push(node, t, terminalTime);
                            }
                        }
                    }
                    else
                    {
                        push(node, null, terminalTime);
                    }
                }
            }

            // max propagation: no node is barren
            if (propagation == PropagationMethod.MAX)
            {
                Network network = n > 0 ? nodes[0].getNetwork() : evidence != null ? evidence.getNetwork() : null;
                if (network != null)
                {
                    for (Node node : network.getNodes())
                    {
                        if (node.getTemporalType() == TemporalType.TEMPORAL)
                        {
                            for (int t = 0; maxTime != null && t <= maxTime; t++)
                            {
                                push(node, t, terminalTime);
                            }
                        }
                        else
                        {
                            push(node, null, terminalTime);
                        }
                    }
                }
            }

            // reach the parents of each pair, then report it (depth first, without recursion)
            while (!stackNodes.isEmpty())
            {
                int top = stackNodes.size() - 1;
                Node node = stackNodes.get(top);
                Integer time = stackTimes.get(top);
                boolean intervened = isIntervened(node, time, evidence);

                if (stackExpanded.get(top) || intervened)
                {
                    stackNodes.remove(top);
                    stackTimes.remove(top);
                    stackExpanded.remove(top);
                    onNode.invoke(node, time, !intervened);
                    continue;
                }

                stackExpanded.set(top, true);

                Distribution distribution = findDistribution(node, time);
                if (distribution == null)
                {
                    // reported without parents; collecting it reports the missing distribution
                    continue;
                }

                VariableContextCollection contexts = distribution.getSortedVariables();
                for (int i = 0, count = contexts.size(); i < count; i++)
                {
                    VariableContext context = contexts.get(i);
                    if (!context.isTail())
                    {
                        continue;
                    }
                    Integer parentTime = context.getTime();
                    if (parentTime != null && time != null)
                    {
                        parentTime = parentTime + time;
                    }
                    push(context.getVariable().getNode(), parentTime, terminalTime);
                }
            }
        }
        finally
        {
            reached.clear();
            stackNodes.clear();
            stackTimes.clear();
            stackExpanded.clear();
        }
    }

    /**
     * Queues the pair unless it was reached already. Function nodes take no part; nodes that are
     * not temporal have no time, except terminal ones, which stand at the terminal time.
     */
    private void push(Node node, Integer time, Integer terminalTime)
    {
        if (CallStackScope.isFunctionNode(node, true))
        {
            return;
        }

        if (node.getTemporalType() == TemporalType.TERMINAL)
        {
            time = terminalTime;
        }
        else if (node.getTemporalType() != TemporalType.TEMPORAL)
        {
            time = null;
        }

        long key = time == null ? node.getIndex() : node.getIndex() + (time + 1L) * nodeCount;
        if (!reached.add(key))
        {
            return;
        }

        stackNodes.add(node);
        stackTimes.add(time);
        stackExpanded.add(false);
    }

    /**
     * The distribution the evidence collector uses for the pair: the node's own without a time,
     * else the one for that time, whose contexts are relative to it.
     */
    private static Distribution findDistribution(Node node, Integer time)
    {
        if (time == null)
        {
            return node.getDistribution();
        }
        return node.getDistributions().findForTimeWithOrder(time).getDistribution();
    }

    /**
     * Whether any variable of the node is under a do-intervention at the time.
     */
    private static boolean isIntervened(Node node, Integer time, Evidence evidence)
    {
        if (evidence == null || evidence.size() == 0)
        {
            return false;
        }

        Integer evidenceTime = node.getTemporalType() == TemporalType.TEMPORAL ? time : null;
        NodeVariableCollection variables = node.getVariables();
        for (int i = 0, count = variables.size(); i < count; i++)
        {
            if (evidence.getEvidenceTypes(variables.get(i), evidenceTime).getInterventionType() == InterventionType.DO)
            {
                return true;
            }
        }
        return false;
    }

}
