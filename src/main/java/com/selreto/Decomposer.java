/*
 * Splits every node that holds several variables into one node per variable, then rebuilds links
 * and distributions so that each source node's distribution equals the product of its copies'
 * distributions. decompose works in passes. First it copies each node once per variable, records
 * in nodeOffsets where each node's run of copies starts, and fills the variable map. Then it walks
 * the source nodes in topological order, copying parent links, chaining the copies of one node,
 * and factoring each distribution by repeated marginalize-and-divide. remapDistribution first
 * moves a source distribution onto the copied variables. A final parameter-count comparison
 * rejects a result that does not match.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs decomposition on a {@link com.selreto.Network}, so that each node in the resulting network contains
 * at most one variable.
 */
public final class Decomposer {

    /**
     * Only static members are used, so no instances are created.
     */
    private Decomposer() {
    }

    /**
     * Decomposes a network according to the given options. This process ensures every node in the resulting decomposed
     * network has only one variable. Extra links are introduced so that the joint distribution in the decomposed network
     * is equivalent to the original network.
     *
     * @param network The original network that is to be decomposed.
     * @param options The options to use when decomposing {@code network}.
     * @return Returns the original network, an equivalent decomposed network, and a mapping between the original
     *         network’s variables and the decomposed network’s variables.
     * @throws java.lang.UnsupportedOperationException Thrown when the network contains features that cannot be decomposed.
     * @throws java.lang.IllegalStateException Throws an IllegalStateException upon error.
     */
    public static DecomposeOutput decompose(Network network, DecomposeOptions options) {
        // Both arguments are checked before any part of the result network is built.
        if (network == null)
            throw new NullPointerException("network");
        if (options == null)
            throw new NullPointerException("options");

        // Only the name and description are carried over; nodes are added in the first pass and
        // links in the second.
        Network result = new Network();
        result.setName(network.getName());
        result.setDescription(network.getDescription());

        // Map between source and target variables
        Map<Variable, Variable> variableMap = new HashMap<>(network.getVariables().size());
        // Offsets into result of the first decomposed node of each source node
        Integer[] nodeOffsets = new Integer[network.getNodes().size()];

        // nodeOffsets is indexed by each node's getIndex, so those indices must lie between zero
        // and the node count minus one.
        for (int i = 0; i < network.getNodes().size(); i++) {
            Node sourceNode = network.getNodes().get(i);
            NodeVariableCollection sourceVariables = sourceNode.getVariables();

            int size = sourceVariables.size();

            // Any noisy node aborts the whole call, even if earlier nodes were already copied into
            // result.
            if (sourceNode.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("Decomposition of networks containing noisy nodes is not supported.");
            }

            // A node with no variables gets no copies and leaves its nodeOffsets entry null; later
            // link and distribution steps skip such nodes through their null checks.
            if (sourceNode.getVariables().size() > 0) {
                // Make note of where this split node starts
                nodeOffsets[sourceNode.getIndex()] = result.getNodes().size();

                double width;

                // The override only changes horizontal spacing; each copy still keeps the source
                // node's own width.
                if (options.getNodeWidthOverride() == null) {
                    width = sourceNode.getBounds().getWidth();
                } else {
                    width = (double) options.getNodeWidthOverride();
                }

                for (int j = 0; j < size; j++) {
                    Variable sourceVariable = sourceVariables.get(j);
                    // One map holds both directions, source to copy and copy to source, so it ends
                    // up with twice as many entries as copied variables.
                    Variable targetVariable = sourceVariable.copy();
                    variableMap.put(sourceVariable, targetVariable);
                    variableMap.put(targetVariable, sourceVariable);

                    // The copy starts as a full clone of the source node; its variable list is
                    // then replaced with the single copied variable, and its name is taken from
                    // that variable.
                    Node targetNode = sourceNode.copy();

                    if (targetNode.getDistributionOptions().getHasZeroIntercepts()) {
                        throw new UnsupportedOperationException("Decomposer does not support HasZeroIntercepts node distribution option.");
                    }
                    targetNode.setName(targetVariable.getName());
                    targetNode.getVariables().clear();
                    targetNode.getVariables().add(targetVariable);

                    Bounds sourceBounds = sourceNode.getBounds();
                    // Copies are staggered diagonally; with width 100 and gap 20, the copy for j =
                    // 2 sits 240 to the right and 40 below the source position.
                    targetNode.setBounds(new Bounds(
                            sourceBounds.getX() + ((width + options.getGap()) * (double) j),
                            sourceBounds.getY() + ((double) j * options.getGap()),
                            sourceBounds.getWidth(),
                            sourceBounds.getHeight()));
                    result.getNodes().add(targetNode);
                }
            }
        }

        // Topologically sort the nodes.
        // During this process this ensures that all the parent nodes
        // are encountered first before a child node.
        // Based on the variable ordering within a node, we can be sure
        // what variables in the result network correspond to what the source network.
        Node[] sorted = TopologicalSort.sort(network);

        // Because parents come before children, the copies of every parent node already exist when
        // a child's links are created.
        for (int i = 0; i < sorted.length; i++) {
            Node sourceNode = sorted[i];
            Node targetNode;

            // Take each of this nodes variables in turn
            for (Variable sourceVariable : sourceNode.getVariables()) {
                Variable targetVariable = variableMap.get(sourceVariable);

                // Go through each the variables parents (in the source network) in order
                for (Link sourceLink : sourceNode.getLinksIn()) {
                    Node sourceFrom = sourceLink.getFrom();
                    Integer offset = nodeOffsets[sourceFrom.getIndex()];
                    // A parent with no variables has no copies, so no link is made from it.
                    if (offset != null) {
                        for (int j = 0; j < sourceFrom.getVariables().size(); j++) {
                            Link targetLink = new Link(result.getNodes().get(offset + j), targetVariable.getNode(), sourceLink.getTemporalOrder());
                            result.getLinks().add(targetLink);
                        }
                    }
                }
            }

            // The copies of this node occupy result positions offset through offset +
            // variableCount - 1.
            Integer offset = nodeOffsets[sourceNode.getIndex()];

            if (offset != null) {
                int finalOffset = offset + sourceNode.getVariables().size();

                // Discrete copies are placed before continuous ones, keeping their source order
                // within each group; the chain links built below therefore never make a continuous
                // copy the parent of a discrete one.
                List<Node> discrete = new ArrayList<>();
                List<Node> continuous = new ArrayList<>();

                for (int j = offset; j < finalOffset; j++) {
                    targetNode = result.getNodes().get(j);

                    if (targetNode.getVariables().get(0).getValueType() == VariableValueType.DISCRETE) {
                        discrete.add(targetNode);
                    } else {
                        continuous.add(targetNode);
                    }
                }

                List<Node> allNodes = new ArrayList<>(discrete.size() + continuous.size());
                allNodes.addAll(discrete);
                allNodes.addAll(continuous);

                // Every earlier copy is linked to every later copy with temporal order 0, so n
                // copies get n(n-1)/2 links; 3 copies get 3 links.
                for (int j = 0; j < allNodes.size(); j++) {
                    Node targetNode_j = allNodes.get(j);

                    // add links, as needed
                    for (int k = j + 1; k < allNodes.size(); k++) {
                        Node targetNode_k = allNodes.get(k);

                        result.getLinks().add(new Link(targetNode_j, targetNode_k));
                    }
                }

                // Now, we use the distributions from the source node
                // to set the distribution on the target (decomposed) nodes

                for (Map.Entry<NodeDistributionKey, Distribution> entry : sourceNode.getDistributions().entrySet()) {
                    Distribution sourceDistribution = entry.getValue();
                    if (sourceDistribution != null) {
                        int time = entry.getKey().getOrder();
                        // The source distribution is rewritten over the copied variables before it
                        // is split.
                        Distribution targetDistribution = remapDistribution(result, nodeOffsets, sourceDistribution);
                        // Working backwards, each step marginalizes the current copy's variable
                        // out of targetDistribution, gives that copy the quotient, and keeps the
                        // marginal for the earlier copies. For copies A, B and C, C receives P(C |
                        // A, B, parents), B receives P(B | A, parents), and A receives what
                        // remains, matching the link chain built above.
                        for (int j = allNodes.size() - 1; j > 0; j--) {
                            targetNode = allNodes.get(j);
                            // Each copy was given exactly one variable in the first pass, so this
                            // check holds for every copy.
                            if (targetNode.getVariables().size() == 1) {
                                Variable v = targetNode.getVariables().get(0);

                                DistributionPair<Distribution, Distribution> p = new DistributionPair<>(targetDistribution, null);
                                CLGaussian gaussian = targetDistribution instanceof CLGaussian ? (CLGaussian) targetDistribution : null;
                                // A Gaussian with continuous head variables is split on its
                                // Gaussian parameters; any other distribution is split on its
                                // table alone.
                                if (gaussian != null && gaussian.getSortedContinuousHead().size() != 0) {
                                    splitGaussianFactors(v, gaussian, p);
                                } else {
                                    splitTableFactors(v, targetDistribution.getTable(), p);
                                }
                                // The quotient's table is normalized before it is stored on the
                                // copy.
                                p.second.getTable().normalize(true);

                                Distribution lhs = p.first;
                                Distribution rhs = p.second;

                                targetDistribution = lhs;
                                Distribution jDistribution = rhs;
                                targetNode.getDistributions().set(new NodeDistributionKey(time, null), jDistribution);
                            }
                        }
                        // The remaining marginal goes to the first copy; for a node with one
                        // variable the loop does not run, and the remapped distribution is stored
                        // unchanged.
                        allNodes.get(0).getDistributions().set(new NodeDistributionKey(time, null), targetDistribution);
                    }
                }
            }
        }

        // Check parameter count matches.

        ParameterCountOptions countOptions = new ParameterCountOptions();
        // Null distributions are left out of both counts, so copies without a distribution do not
        // cause a mismatch.
        countOptions.setExcludeNullDistributions(true);
        double sourceCount = ParameterCounter.getParameterCount(network, countOptions);
        double targetCount = ParameterCounter.getParameterCount(result, countOptions);
        // The check runs only after the whole result has been built, and a mismatch discards it by
        // throwing.
        if (sourceCount != targetCount) {
            throw new IllegalStateException("Unexpected exception.  Parameter count of decomposed network does not equal that of the original network.");
        }

        // The output holds the caller's network itself next to the new network and the two-way
        // variable map.
        return new DecomposeOutput(network, result, variableMap);
    }

    /**
     * Attempt to split a distribution by marginalizing out a variable at the specified context.
     */
    private static void splitTableFactors(Variable marginalizingVariable, Table table, DistributionPair<Distribution, Distribution> p) {
        // p arrives holding the distribution to split in first and null in second; the finally
        // block writes back whatever was computed, while any exception still propagates.
        Distribution first = p.first;
        Distribution second = p.second;
        try {
            Table marginalizedTable;
            List<VariableContext> variables = new ArrayList<>(table.getSortedVariables().size() - 1);

            // Only the head context of the marginalized variable is dropped; a tail context of the
            // same variable is kept.
            for (VariableContext vc : table.getSortedVariables()) {
                if (vc.getVariable() == marginalizingVariable && vc.getHeadTail() == HeadTail.HEAD) {
                    continue;
                }
                variables.add(vc);
            }

            // The marginal is built by summing the full table onto the reduced variable set, and
            // the quotient table / marginal is the conditional table of the dropped variable given
            // the rest.
            marginalizedTable = new Table(variables);
            marginalizedTable.marginalize(table);
            first = marginalizedTable;

            Table quotientTable= new Table(table);
            quotientTable.divideInPlace(marginalizedTable);
            second = quotientTable;

        } finally {
            p.first = first;
            p.second = second;
        }
    }

    private static void splitGaussianFactors(Variable sourceVariable, CLGaussian gaussianDistribution, DistributionPair<Distribution, Distribution> p) {
        Distribution first = p.first;
        Distribution second = p.second;
        try {
            // The split is refused when the variable, or any variable of the node that holds it,
            // is discrete.
            if (sourceVariable.getValueType() == VariableValueType.DISCRETE) {
                throw new UnsupportedOperationException("Not implemented for mixed multi variable nodes.");
            }
            for (Variable v : sourceVariable.getNode().getVariables()) {
                if (v.getValueType() == VariableValueType.DISCRETE) {
                    throw new UnsupportedOperationException("Not implemented for mixed multi variable nodes.");
                }
            }

            // The kept contexts are all discrete table variables, every continuous tail, and every
            // continuous head except sourceVariable.
            List<VariableContext> variables = new ArrayList<>(gaussianDistribution.getSortedVariables().size() - 1);
            variables.addAll(gaussianDistribution.getTable().getSortedVariables());
            variables.addAll(gaussianDistribution.getSortedContinuousTail());

            for (VariableContext vc : gaussianDistribution.getSortedContinuousHead()) {
                if (vc.getVariable() != sourceVariable) {
                    variables.add(vc);
                }
            }

            CLGaussian marginalizedGaussian = new CLGaussian(variables);
            // After marginalizing, dividing the full Gaussian by the marginal yields the
            // conditional Gaussian of sourceVariable given the kept variables.
            marginalizedGaussian.marginalize(gaussianDistribution);
            first = marginalizedGaussian;
            CLGaussian dividedGaussian = gaussianDistribution.divide(marginalizedGaussian);
            second = dividedGaussian;

        } finally {
            p.first = first;
            p.second = second;
        }
    }

    private static Distribution remapDistribution(Network result, Integer[] nodeOffsets, Distribution sourceDistribution) {

        // Null is returned for null input, although decompose already skips null distributions.
        if (sourceDistribution == null) {
            return null;
        }
        Table sourceTable = sourceDistribution.getTable();
        List<VariableContext> variables = new ArrayList<>(sourceTable.getSortedVariables().size());
        List<VariableContext> allVariables = new ArrayList<>(sourceDistribution.getSortedVariables().size());

        VariableContext we2;
        Variable ve2;

        int tableLength = sourceTable.getSortedVariables().size();
        for (int j = 0; j < tableLength; j++) {
            // Each discrete context is moved to the copy of its variable: the copy's position is
            // its node's offset plus the variable's index within that node, so variable Y in a
            // node at offset 4 with variables [X, Y] maps to result node 5. Time and head/tail are
            // kept.
            VariableContext sourceContext = sourceTable.getSortedVariables().get(j);
            Variable sourceVariable = sourceContext.getVariable();

            // Map discrete variables
            int is = nodeOffsets[sourceVariable.getNode().getIndex()] + sourceVariable.getNode().getVariables().indexOf(sourceVariable);
            ve2 = result.getNodes().get(is).getVariables().get(0);

            we2 = new VariableContext(ve2, sourceContext.getTime(), sourceContext.getHeadTail());
            variables.add(we2);
            allVariables.add(we2);
        }

        CLGaussian restrictedSourceDistribution = sourceDistribution instanceof CLGaussian ? (CLGaussian) sourceDistribution : null;

        if (restrictedSourceDistribution != null) {
            // map gaussians too
            for (int i = 0, entries = restrictedSourceDistribution.getTable().size(); i < entries; i++) {
                for (int j = 0, jj = restrictedSourceDistribution.getSortedContinuousHead().size(); j < jj; j++) {
                    // Every head variance of every discrete row is checked, and a single zero
                    // variance rejects the whole decomposition.
                    if (restrictedSourceDistribution.getVariance(i, j) == 0.0) {
                        throw new UnsupportedOperationException("Decomposer does not support distributions with zero variance");
                    }
                }
            }

            // map to actual context variables
            List<VariableContext> head2 = new ArrayList<>();
            List<VariableContext> tail2 = new ArrayList<>();

            // Continuous heads and tails are mapped to their copies the same way as the discrete
            // contexts, and are appended to allVariables after them.
            for (VariableContext we : restrictedSourceDistribution.getSortedContinuousHead()) {
                // Map continuous head variables
                Variable sourceVariable_ = we.getVariable();
                int targetVariable_ = nodeOffsets[sourceVariable_.getNode().getIndex()] + sourceVariable_.getNode().getVariables().indexOf(sourceVariable_);
                ve2 = result.getNodes().get(targetVariable_).getVariables().get(0);

                we2 = new VariableContext(ve2, we.getTime(), HeadTail.HEAD);
                head2.add(we2);
                allVariables.add(we2);
            }

            for (VariableContext we : restrictedSourceDistribution.getSortedContinuousTail()) {
                // Map continuous tail variables
                Variable sourceVariable_ = we.getVariable();
                int targetVariable_ = nodeOffsets[sourceVariable_.getNode().getIndex()] + sourceVariable_.getNode().getVariables().indexOf(sourceVariable_);
                ve2 = result.getNodes().get(targetVariable_).getVariables().get(0);
                we2 = new VariableContext(ve2, we.getTime(), HeadTail.TAIL);
                tail2.add(we2);
                allVariables.add(we2);
            }

            // Head and tail contexts may be ordered differently in the target
            CLGaussian restrictedTargetDistribution = new CLGaussian(allVariables);

            // Each mapping gives, for a source head or tail column k, the matching column in the
            // target's sorted order.
            VariableMap head_mapping = new VariableMap(restrictedTargetDistribution.getSortedContinuousHead(), head2);
            VariableMap tail_mapping = new VariableMap(restrictedTargetDistribution.getSortedContinuousTail(), tail2);

            // Map all the parameters from the source distribution
            TableIterator targetIterator = new TableIterator(restrictedTargetDistribution.getTable(), variables);
            Table sourceExpTable = sourceDistribution.getTable();

            int colCount = sourceDistribution.getTable().size();
            int head2Cols = head2.size();
            int tail2Cols = tail2.size();

            // Go through the discrete part of the table
            for (int i = 0; i < colCount; i++) {
                double d = sourceExpTable.get(i);
                targetIterator.setValue(d);
                int j = targetIterator.getRow();

                // Next go through the continuous part
                for (int k = 0; k < head2Cols; k++) {
                    // means
                    int ik = head_mapping.get(k);
                    restrictedTargetDistribution.setMean(j, ik, restrictedSourceDistribution.getMean(i, k));

                    // Go through covariances
                    for (int l = k; l < head2Cols; l++) {
                        int il = head_mapping.get(l);
                        restrictedTargetDistribution.setCovariance(j, ik, il, restrictedSourceDistribution.getCovariance(i, k, l));
                    }

                    // Go through weights
                    for (int l = 0; l < tail2Cols; l++) {
                        int il = tail_mapping.get(l);
                        restrictedTargetDistribution.setWeight(j, ik, il, restrictedSourceDistribution.getWeight(i, k, l));
                    }
                }
                targetIterator.increment();
            }
            return restrictedTargetDistribution;
        } else {
            // no continuous variables
            Table targetTable = new Table(allVariables);
            // Without continuous parts only the table values are copied, using the same ordered
            // walk as the Gaussian branch.
            TableIterator targetTableIterator = new TableIterator(targetTable, variables);

            // Map all the parameters from the source distribution
            Table sourceExpTable = sourceDistribution.getTable();

            for (int i = 0, entries = sourceDistribution.getTable().size(); i < entries; i++) {
                targetTableIterator.setValue(sourceExpTable.get(i));
                targetTableIterator.increment();
            }
            return targetTable;
        }
    }

}
