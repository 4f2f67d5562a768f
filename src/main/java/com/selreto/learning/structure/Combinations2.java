package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.RandomNumberGenerator;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.analysis.Box;
import com.selreto.analysis.DistributionStats;
import com.selreto.analysis.Function1;
import com.selreto.analysis.Function2;
import com.selreto.analysis.InformationStatistics;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.EvidenceType;
import com.selreto.learning.parameters.DiscretePriorMethod;
import com.selreto.statistics.InformationMeasures;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers of structural learning: node and constraint checks, combinations, the
 * information measures behind the independence tests, Gaussian estimation and sampling, and
 * the data checks of the learners. An instance is the best move of a search step.
 */
final class Combinations2
{
    private final LinkChange change;
    private final double score;
    private final List<StructureSearchState> parents;
    private final List<PartialCorrelations> correlations;

    /**
     * A move with the search total it gives, the parent sets it changes and their scores, in the
     * same order.
     */
    Combinations2(LinkChange change, double score, List<StructureSearchState> parents, List<PartialCorrelations> correlations)
    {
        this.change = change;
        this.score = score;
        this.parents = parents;
        this.correlations = correlations;
    }

    final LinkChange getChange()
    {
        return change;
    }

    final double getScore()
    {
        return score;
    }

    final List<StructureSearchState> getParents()
    {
        return parents;
    }

    final List<PartialCorrelations> getCorrelations()
    {
        return correlations;
    }

    /**
     * The result of a conditional F test: its p-value is the lower bound, the correlation (when
     * computed) the upper.
     */
    static final class IndependenceResult extends ScoredItem
    {
        IndependenceResult(Edge edge, double f, double p, Double correlation)
        {
            super(edge, p, correlation);
        }
    }

    /**
     * Whether the node is a function node: one of its variables is of the FUNCTION kind. The flag
     * (every caller passes false) is not read.
     */
    static boolean isFunctionNode(Node node, boolean checkParents)
    {
        for (Variable variable : node.getVariables())
        {
            if (variable.getKind() == VariableKind.FUNCTION)
            {
                return true;
            }
        }
        return false;
    }

    static boolean checkFunctionNode(Node node, boolean checkParents)
    {
        return isFunctionNode(node, checkParents);
    }

    /**
     * Throws IllegalArgumentException when a constraint names a node of another network or one not
     * being learned. The constraints themselves are applied by each learner. The flag (every
     * caller passes false) is not read.
     */
    static void validateLinkConstraints(Network network, Set<Node> nodes, LinkConstraintCollection linkConstraints, boolean temporal)
    {
        for (LinkConstraint linkConstraint : linkConstraints)
        {
            if (linkConstraint.getA().getNetwork() != network || linkConstraint.getB().getNetwork() != network)
            {
                throw new IllegalArgumentException("One or more link constraints reference nodes from a different network.");
            }
            if (!nodes.contains(linkConstraint.getA()) || !nodes.contains(linkConstraint.getB()))
            {
                throw new IllegalArgumentException("One or more link constraints reference nodes that are not included in learning.");
            }
        }
    }

    static void applyLinkConstraints(Network network, Set<Node> nodes, LinkConstraintCollection linkConstraints, boolean temporal)
    {
        validateLinkConstraints(network, nodes, linkConstraints, temporal);
    }

    /**
     * Calls the action with every k-subset of 0..n-1, in lexicographic order. The same array is
     * passed each time and changes afterwards, so an action that keeps a subset must copy it.
     * Example: n = 4, k = 2 gives {0,1},{0,2},{0,3},{1,2},{1,3},{2,3}.
     */
    static void forEach(int n, int k, ItemConsumer<int[]> action)
    {
        if (k > n)
        {
            return;
        }
        int[] subset = new int[k];
        for (int i = 0; i < k; i++)
        {
            subset[i] = i;
        }
        while (true)
        {
            action.invoke(subset);
            // The rightmost position below its largest value (i + n - k) moves on; the positions
            // after it follow consecutively.
            int i = k - 1;
            while (i >= 0 && subset[i] == i + n - k)
            {
                i--;
            }
            if (i < 0)
            {
                return;
            }
            subset[i]++;
            for (int j = i + 1; j < k; j++)
            {
                subset[j] = subset[j - 1] + 1;
            }
        }
    }

    /**
     * The conditional mutual information I(x; y | z) of the joint, in nats unless useBase2.
     */
    static double independence(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean useBase2)
    {
        return InformationMeasures.conditionalMutualInformation(joint, x, y, z, useBase2);
    }

    static double independenceTest(CLGaussian joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean useBase2)
    {
        return independence(joint, x, y, z, useBase2);
    }

    static double computePartialCorrelation(CLGaussian joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean useBase2)
    {
        return independence(joint, x, y, z, useBase2);
    }

    /**
     * n times the covariance matrix of the continuous heads of the Gaussian's row 0 (given its
     * tails): the variation of n cases about their means.
     */
    static double[][] computeInverse(CLGaussian gaussian, double n, SingleValueHolder<Integer> r)
    {
        int size = gaussian.getSortedContinuousHead().size();
        double[][] result = new double[size][size];
        for (int i = 0; i < size; i++)
        {
            for (int j = 0; j < size; j++)
            {
                result[i][j] = n * gaussian.getCovariance(0, i, j);
            }
        }
        return result;
    }

    /**
     * The share of the prior count that falls to each cell of the Gaussian's table.
     */
    static double computeEffectiveCount(double prior, Distribution gaussian)
    {
        return prior / gaussian.getTable().size();
    }

    /**
     * Adds a prior count to the table, spread evenly over its cells. The method and frequencies
     * (every caller passes UNIFORM and null) are not read.
     */
    static void applyPrior(Table table, double prior, DiscretePriorMethod method, Table frequencies)
    {
        table.addAll(prior / table.size());
    }

    /**
     * Estimates row i of the Gaussian from the statistics, as parameter learning does.
     */
    static void solveIterative(DistributionStats meanStats, DistributionStats varianceStats, CLGaussian gaussian, int i, double x0, double x1,
                               boolean hasPrior, double variance, boolean minVariance, Function1<Integer, Double> globalVariance,
                               Function2<Integer, Integer, Double> globalCovariance, SingleValueHolder<Double> weight)
    {
        Box<Double> box = new Box<Double>(weight.value);
        try
        {
            InformationStatistics.fitVariances(meanStats, varianceStats, gaussian, i, x0, x1, hasPrior, variance, minVariance,
                    globalVariance, globalCovariance, box);
        }
        finally
        {
            weight.value = box.value;
        }
    }

    /**
     * Draws the heads of the Gaussian's row 0 into result, from the lower Cholesky factor of
     * calculateMoments.
     */
    static boolean sample(CLGaussian gaussian, int i, double[][] factor, double[] result, RandomNumberGenerator random)
    {
        return InformationStatistics.sampleGaussian(gaussian, i, factor, result, random);
    }

    /**
     * The lower Cholesky factor of row j's covariance; spd tells whether every pivot was positive.
     */
    static double[][] calculateMoments(CLGaussian gaussian, int j, SingleValueHolder<Boolean> spd)
    {
        Box<Boolean> box = new Box<Boolean>(spd.value);
        try
        {
            return InformationStatistics.choleskyFactor(gaussian, j, box);
        }
        finally
        {
            spd.value = box.value;
        }
    }

    static boolean isInfinite(double x)
    {
        return Double.isInfinite(x);
    }

    /**
     * The change of a value relative to a reference, (value - reference) / |reference|: made
     * absolute when asked, and times 100 as a percentage.
     */
    static double computeScore(double value, double reference, boolean percentage, boolean absolute)
    {
        double change = (value - reference) / Math.abs(reference);
        if (absolute)
        {
            change = Math.abs(change);
        }
        return percentage ? change * 100.0 : change;
    }

    /**
     * Reads the data once and checks the variables of the included kinds (discrete, continuous).
     * Those never observed are added to unobserved. With ignoreMissing false a missing value
     * throws IllegalStateException.
     *
     * @return Whether any included variable is missing in some record.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static boolean collectVariableStatistics(Network network, List<Variable> variables, EvidenceReaderCommandFactory factory, List unobserved,
                                             boolean includeContinuous, boolean includeDiscrete, boolean ignoreMissing)
    {
        List<Variable> included = new ArrayList<Variable>();
        for (Variable variable : variables)
        {
            boolean continuous = variable.getValueType() == VariableValueType.CONTINUOUS;
            if (continuous ? includeContinuous : includeDiscrete)
            {
                included.add(variable);
            }
        }

        Set<Variable> neverObserved = new LinkedHashSet<Variable>(included);
        boolean anyMissing = false;
        DefaultEvidence evidence = new DefaultEvidence(network);
        DefaultReadOptions readOptions = new DefaultReadOptions();
        EvidenceReader reader = factory.create(network).executeReader();
        try
        {
            while (reader.read(evidence, readOptions))
            {
                for (Variable variable : included)
                {
                    if (evidence.getEvidenceType(variable) == EvidenceType.NONE)
                    {
                        if (!ignoreMissing)
                        {
                            throw new IllegalStateException(String.format("Variable [%s] has missing values.", variable.getName()));
                        }
                        anyMissing = true;
                    }
                    else
                    {
                        neverObserved.remove(variable);
                    }
                }
            }
        }
        finally
        {
            reader.close();
        }

        unobserved.addAll(neverObserved);
        return anyMissing;
    }

    static boolean validateVariableData(Network network, List<Variable> variables, EvidenceReaderCommandFactory factory, List<?> unobserved,
                                        boolean includeContinuous, boolean includeDiscrete, boolean ignoreMissing)
    {
        return collectVariableStatistics(network, variables, factory, unobserved, includeContinuous, includeDiscrete, ignoreMissing);
    }

    static boolean prepareCandidates(Network network, List<Variable> variables, EvidenceReaderCommandFactory factory, List<?> unobserved,
                                     boolean includeContinuous, boolean includeDiscrete, boolean ignoreMissing)
    {
        return collectVariableStatistics(network, variables, factory, unobserved, includeContinuous, includeDiscrete, ignoreMissing);
    }
}
