/*
 * Builds, for each node of a network and each of its distributions, the storage that parameter
 * learning works on. That storage is a head-only distribution over the source's non-head
 * variables, an empty locked learned distribution, an optional experience hyperparameter and a
 * table accessor over the learned table. Every array is indexed by node position in the network's
 * node list, then by the distribution's position in the node's distribution-map iteration.
 * orderIndexMaps turns a time order back into that position. Source distributions are read through
 * a DistributionCache built over the same network.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

/**
 * Wraps the distribution storage, including original distributions, learned distributions and hyperparameters.
 */
final class DistributionWorkspace {
    /**
     * Provide access to the source parameter or hyperparameter distribution.
     */
    public DistributionCache provider;

    /**
     * Converted parameter distributions. Array is indexed by node, then distribution.
     */
    public Distribution[][] distributions;

    /**
     * Learned (output) parameter distributions. Array is indexed by node, then distribution.
     */
    public Distribution[][] learnedDistributions;

    /**
     * Optional, only included if {@link ParameterLearningOptions#getSaveHyperparameters()}.
     */
    public Distribution[][] hyperparameters;

    /**
     * Used to lookup parameter row values. This array is indexed by node, then distribution.
     */
    public TableAccessor[][] accessors;

    /**
     * Maps node distribution order (e.g. distribution for time order 0) to distribution number. This array is indexed by node.
     */
    public java.util.List<java.util.Map<Integer, Integer>> orderIndexMaps;

    public DistributionWorkspace(Network network, ParameterLearningOptions options) {
        int nodeCount = network.getNodes().size();
        distributions = new Distribution[nodeCount][];
        learnedDistributions = new Distribution[nodeCount][];

        // hyperparameters stays null unless saving is enabled, and even then only Table-backed
        // distributions get an entry; CLGaussian positions remain null.
        if (options.getSaveHyperparameters()) {
            hyperparameters = new Distribution[nodeCount][];
        }

        accessors = new TableAccessor[nodeCount][];

        orderIndexMaps = new java.util.ArrayList<>(nodeCount);

        provider = new DistributionCache(network);

        // The position counter restarts at zero for each node and follows the iteration order of
        // node.getDistributions(); ParameterStatistics walks the same map the same way.
        for (int iNode = 0; iNode < nodeCount; iNode++) {
            Node node = network.getNodes().get(iNode);
            distributions[iNode] = new Distribution[node.getDistributions().size()];
            learnedDistributions[iNode] = new Distribution[node.getDistributions().size()];
            if (options.getSaveHyperparameters()) {
                hyperparameters[iNode] = new Distribution[node.getDistributions().size()];
            }

            accessors[iNode] = new TableAccessor[node.getDistributions().size()];

            orderIndexMaps.add(new java.util.HashMap<>(node.getDistributions().size()));
            int distCounter = 0;

            for (java.util.Map.Entry<NodeDistributionKey, Distribution> nodeDisIt : node.getDistributions().entrySet()) {
                int timeOrder = nodeDisIt.getKey().getOrder();

                // If the map iterates orders 0 then 1, this records order 0 at position 0 and
                // order 1 at position 1; two keys sharing an order leave only the later position.
                orderIndexMaps.get(iNode).put(timeOrder, distCounter);

                // The source is fetched from the cache by node and time order, not taken from the
                // map entry's value.
                Distribution sourceDistribution = provider.getDistribution(node, timeOrder);

                CLGaussian sourceGaussian = sourceDistribution instanceof CLGaussian ? (CLGaussian) sourceDistribution : null;

                distributions[iNode][distCounter] = toHeadDistribution(sourceDistribution);

                // Learned variables copy each source variable and its time in sorted order, but
                // all become heads, so the learned distribution covers every source variable.
                VariableContext[] newLearnedVariables = new VariableContext[sourceDistribution.getSortedVariables().size()];
                for (int learnedCounter = 0; learnedCounter < newLearnedVariables.length; learnedCounter++) {
                    VariableContext oldVariableContext = sourceDistribution.getSortedVariables().get(learnedCounter);
                    newLearnedVariables[learnedCounter] = new VariableContext(oldVariableContext.getVariable(), oldVariableContext.getTime(), HeadTail.HEAD);
                }

                // A CLGaussian source gives a CLGaussian learned distribution; any other source
                // gives a Table.
                if (sourceGaussian != null) {
                    learnedDistributions[iNode][distCounter] = new CLGaussian(java.util.Arrays.asList(newLearnedVariables));
                } else {
                    learnedDistributions[iNode][distCounter] = new Table(java.util.Arrays.asList(newLearnedVariables));

                    if (options.getSaveHyperparameters()) {
                        hyperparameters[iNode][distCounter] = node.newDistribution(nodeDisIt.getKey(), NodeDistributionKind.EXPERIENCE);
                    }
                }

                Distribution learnedDistribution = learnedDistributions[iNode][distCounter];
                // The accessor reads the learned distribution's table in that table's own sorted
                // variable order.
                accessors[iNode][distCounter] = new TableAccessor(learnedDistribution.getTable(), learnedDistribution.getTable().getSortedVariables());

                // Learned distributions leave the constructor locked.
                learnedDistributions[iNode][distCounter].setLocked(true);

                distCounter++;
            }
        }
    }

    /**
     * Creates a distribution over the non-head variables of the source, with each variable turned into a head variable.
     */
    private static Distribution toHeadDistribution(Distribution sourceDistribution) {
        // isContinuous turns true if any non-head variable is continuous, choosing CLGaussian over
        // Table; head variables of the source are left out. For example, tail variables A
        // (discrete) and X (continuous) give a CLGaussian with heads A and X, while a source with
        // only head variables gives a Table over an empty list.
        boolean isContinuous = false;
        java.util.List<VariableContext> headVariables = new java.util.ArrayList<>();
        for (int i = 0; i < sourceDistribution.getSortedVariables().size(); i++) {

            VariableContext variableContext = sourceDistribution.getSortedVariables().get(i);

            if (!variableContext.isHead()) {
                if (variableContext.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    isContinuous = true;
                }

                headVariables.add(new VariableContext(variableContext.getVariable(), variableContext.getTime(), HeadTail.HEAD));
            }
        }

        Distribution headDistribution;
        if (isContinuous) {
            headDistribution = new CLGaussian(headVariables);
        } else {
            headDistribution = new Table(headVariables);
        }
        return headDistribution;
    }
}
