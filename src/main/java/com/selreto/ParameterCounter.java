package com.selreto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Counts the number of parameters for a network or node taking into account variable states and parent/child links
 * and (optionally) excluding null distributions.  Function nodes are excluded since they do not contain distributions.
 *
 * @see #getParameterCount(Network)
 * @see #getParameterCount(Network, ParameterCountOptions) 
 */
public final class ParameterCounter {

    private ParameterCounter() {}

    /**
     * Gets the number of parameters, excluding function nodes and including
     * null distributions.
     *
     * @param network The network where parameters are counted.
     *
     * @return The number of parameters.
     */
    public static double getParameterCount(Network network) {
        // Null options count null distributions.
        return getParameterCount(network, null);
    }

    /**
     * Gets the number of parameters, excluding function nodes and optionally excluding null distributions.
     *
     * @param network The network where parameters are counted.
     * @param options Specifies whether to exclude null distributions.
     *
     * @return The number of parameters.
     */
    public static double getParameterCount(Network network, ParameterCountOptions options) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        double result = 0d;
        boolean excludeNull = false;
        if (options != null) {
            excludeNull = options.getExcludeNullDistributions();
        }
        // Function nodes are skipped here, whereas the per-node overload throws for them.
        for (Node n : network.getNodes()) {
            if (NetworkHelper.isFunctionNode(n,false)) {
                continue;
            }
            for (Map.Entry<NodeDistributionKey, Distribution> de : n.getDistributions().entrySet()) {
                Distribution distribution = de.getValue();
                NodeDistributionKey key = de.getKey();

                // Null distributions are still counted unless excludeNull is set.
                if (distribution == null && excludeNull) {
                    continue;
                }
                result += getParameterCount(n, key);
            }
        }
        return result;
    }

    /**
     * Gets the number of parameters for a node distribution taking into account variable states and parent/child links
     *
     * @param node Node.
     * @param order Order.
     *
     * @return Number of number of parameters.
     * @throws IllegalArgumentException Parameter count cannot be computed for function nodes.
     */
    public static double getParameterCount(Node node, int order) {
        return getParameterCount(node, new NodeDistributionKey(order, null));
    }

    /**
     * Gets the number of parameters for a node distribution taking into account variable states and parent/child links
     *
     * @param node Node.
     * @param key Node distribution key.
     *
     * @return Number of number of parameters.
     * @throws IllegalArgumentException Parameter count cannot be computed for function nodes.
     */
    public static double getParameterCount(Node node, NodeDistributionKey key) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        // function nodes do not have a distribution
        if (NetworkHelper.isFunctionNode(node,false)) {
            throw new IllegalArgumentException("Parameter count cannot be computed for function nodes.");
        }

        // The discrete callback sets only discrete, leaving heads and tails null. That null marks
        // a purely discrete distribution.
        final ParameterContexts parameterContexts = new ParameterContexts();
        node.generateDistribution(
                key,
                NodeDistributionKind.PROBABILITY,
                null,
                (discrete) -> {
                    parameterContexts.discrete = discrete;
                    return null;
                },
                (contexts) -> {
                    parameterContexts.discrete =  new ArrayList<>();
                    parameterContexts.heads = new ArrayList<>();
                    parameterContexts.tails = new ArrayList<>();
                    for (VariableContext vc : contexts) {
                        if (vc.getVariable().getValueType() == VariableValueType.DISCRETE) {
                            parameterContexts.discrete.add(vc);
                        } else if (vc.isHead()) {
                            parameterContexts.heads.add(vc);
                        } else {
                            parameterContexts.tails.add(vc);
                        }
                    }
                    return null;
                }
        );

        if (parameterContexts.heads == null && parameterContexts.tails == null) {
            return countDiscreteParameters(node, parameterContexts.discrete);
        }
        return countMixedParameters(node, parameterContexts.discrete, parameterContexts.heads, parameterContexts.tails);
    }

    private static double countMixedParameters(Node node, List<VariableContext> discrete, List<VariableContext> heads, List<VariableContext> tails) {
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("Not supported for noisy nodes with continuous variables.");
        }
        int headCount = heads.size();
        int tailsCount = tails.size();
        int alphas;
        // Zero intercepts remove the per-head constants only when continuous tails exist.
        if (node.getDistributionOptions().getHasZeroIntercepts() && tailsCount > 0) {
            alphas = 0;
        } else {
            alphas = headCount;
        }

        // One coefficient per head-tail pair. Variances form a symmetric matrix, so 3 heads give 3
        // + 3 = 6.
        int links = headCount * tailsCount;
        int variances = headCount + (headCount*headCount - headCount)/2;
        final double countDiscreteParameters = countDiscreteParameters(node, discrete);

        // Every continuous parameter repeats for each combination of discrete states. For example,
        // 2 heads, 1 tail and one 3-state variable give (2+3+2)*3 = 21, plus the discrete count.
        double commonStates = 1d;
        for (VariableContext vc : discrete) {
            commonStates *= vc.getVariable().getStates().size();
        }

        return  countDiscreteParameters + (alphas * commonStates) + (variances * commonStates) + (links * commonStates);
    }

    private static double countDiscreteParameters(Node node, List<VariableContext> contexts) {
        // total is the product of all state counts, and headTotal is the product over head
        // variables.
        double total = 1d;
        double headTotal = 1d;
        for (VariableContext vc : contexts) {
            total *= vc.getVariable().getStates().size();
            if (vc.getHeadTail() == HeadTail.HEAD) {
                headTotal *= vc.getVariable().getStates().size();
            }
        }
        if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE) {
            // Each parent configuration has headTotal-1 free values. A binary head with one
            // 3-state parent gives 6-3 = 3.
            return total - total/headTotal;
        } else {
            // With no parents, only total-1 values are free.
            if (headTotal == total) {
                // top/root node of an OR network for example
                return total - 1;
            }
            // For example, a binary head with one 3-state parent gives (3-1)*(2-1) = 2.
            return ((total / headTotal) - 1) * (headTotal - 1);
        }
    }
}
