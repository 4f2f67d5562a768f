package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.ExpressionException;
import com.selreto.HeadTail;
import com.selreto.InvalidNetworkException;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkVariableCollection;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeVariableCollection;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.RandomNumberGenerator;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.CancellationException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

// Class to hold symbols for a scope in the call stack
class CallStackScope {

    private Map<String,Object> _values;

    private int _depth;
    public int getDepth() { return _depth; }

    private CallStackScope _parent;
    public CallStackScope getParent() { return _parent; }

    public CallStackScope(String name, int kind, CallStackScope parent) {
        _values = new HashMap<String,Object>();
        _depth = kind;
        _parent = parent;
    }

    CallStackScope() {}

    public Object lookup(String key, boolean offset) {

        for (CallStackScope frame = this; frame != null; frame = frame.getParent())
        {
            if (frame._values.containsKey(key))
            {
                Object result = frame._values.get(key);
                return result;
            }
        }

        throw new IllegalStateException("Call stack does not contain a value for key [" + key + "].  Have you assigned a value to [" + key + "]?");
    }

    public void define(String key, Object value) {
        _values.put(key,value);
    }

    public void assign(String key, Object value) {

        for (CallStackScope frame = this; frame != null; frame = frame.getParent())
        {
            if (frame._values.containsKey(key))
            {              
                frame._values.put(key,value);
                return;
            }
        }

        throw new IllegalStateException("Call stack does not contain a value for key [" + key + "].  Have you defined a variable named [" + key + "]?");
    }

    public static void queryLeafUtilities(Variable heuristicVariable, Map<String,Node> linkNodes, QueryDistributionCollection queries, Inference inference, Map<Variable,Variable> linkVariableMapping,QueryOptions options, QueryOutput output) throws InconsistentEvidenceException
    {
        inference.getQueryDistributions().clear();

        List<QueryGroup> queryGroups = new ArrayList<QueryGroup>();

        for (QueryDistribution query : queries)
        {
            if (!query.getIsEnabled())
            {
                continue;
            }

            QueryGroup group = new QueryGroup();
            group.setDistribution(query);
            group.setChildren(new ArrayList<QueryBranch>());

            if (query.getDistribution().getSortedVariables().contains(heuristicVariable))
            {
                if (query.getQueryLogLikelihood())
                {
                    throw new UnsupportedOperationException("QueryDistribution.QueryLogLikelihood not supported with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm.");
                }
                if (query.getQueryDistance() != QueryDistance.NONE)
                {
                    throw new UnsupportedOperationException("QueryDistribution.QueryDistance not supported with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm.");
                }

                for (Node node : linkNodes.values())
                {
                    if (node.getVariables().size() != 1)
                    {
                        throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not currently support a leaf utility with multi-variable parents.");
                    }

                    Variable leafUtility = node.getVariables().get(0);

                    if (leafUtility.getKind() != VariableKind.UTILITY)
                    {
                        throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not currently support a leaf utility that has non utility parents.");
                    }

                    Map<Variable,Variable> map = new HashMap<Variable,Variable>();

                    for (Map.Entry<Variable,Variable> entry : linkVariableMapping.entrySet())
                    {
                        if (entry.getKey() == heuristicVariable)
                        {
                            map.put(entry.getKey(),leafUtility);
                        }
                        else if (entry.getValue() == heuristicVariable)
                        {
                            map.put(leafUtility,entry.getValue());
                        }
                        else
                        {
                            map.put(entry.getKey(),entry.getValue());
                        }
                    }

                    QueryBranch branch = new QueryBranch();

                    branch.setVariableMap(map);
                    branch.setDistribution(AdjacencyMatrix.mapQueryDistribution(query,map));

                    group.getChildren().add(branch);

                    inference.getQueryDistributions().add(branch.getDistribution());
                }
            }
            else
            {
                QueryBranch branch = new QueryBranch();
                branch.setDistribution(AdjacencyMatrix.mapQueryDistribution(query,linkVariableMapping));
                branch.setVariableMap(linkVariableMapping);

                group.getChildren().add(branch);

                inference.getQueryDistributions().add(branch.getDistribution());
            }

            queryGroups.add(group);
        }

        inference.query(options,output);

        for (QueryGroup group : queryGroups)
        {
            if (group.getChildren().size() == 1)
            {
                QueryDistribution heuristicDistribution = group.getDistribution();

                QueryDistribution branchDistribution = group.getChildren().get(0).getDistribution();
                Map<Variable,Variable> variableMap = group.getChildren().get(0).getVariableMap();

                copyTableValues(branchDistribution.getDistribution(),heuristicDistribution.getDistribution(),variableMap);

                copyQueryResults(branchDistribution,heuristicDistribution);
            }
            else
            {
                List<Distribution> temporaryDistributions = new ArrayList<Distribution>();

                for (QueryBranch child : group.getChildren())
                {
                    Distribution temporaryDistribution = group.getDistribution().getDistribution().copy();

                    copyTableValues(child.getDistribution().getDistribution(),temporaryDistribution,child.getVariableMap());

                    temporaryDistributions.add(temporaryDistribution);
                }

                CLGaussian heuristicGaussian = (CLGaussian)group.getDistribution().getDistribution();

                for (int t = 0; t < temporaryDistributions.size(); t++)
                {
                    CLGaussian gaussian = (CLGaussian)temporaryDistributions.get(t);

                    if (t == 0)
                    {
                        heuristicGaussian.marginalize(gaussian);
                    }
                    else
                    {
                        for (int i = 0; i < gaussian.getTable().size(); i++)
                        {
                            // Check probabilities are approx. equal
                            if (Math.abs(gaussian.getTable().get(i) - temporaryDistributions.get(0).getTable().get(i)) > 0.001)
                            {
                                throw new IllegalStateException("Expected equal probabilities");
                            }

                            CLGaussian leafGaussian = gaussian;

                            if (leafGaussian.getSortedContinuousTail().size() != 0)
                            {
                                throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not support joint queries containing both the leaf utility and other tail continuous variables.");
                            }

                            if (leafGaussian.getSortedContinuousHead().size() != 1)
                            {
                                throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not support joint queries containing both the leaf utility and any of its parent utilities");
                            }

                            double p1 = gaussian.getMean(i,0);
                            gaussian.getVariance(i,0);

                            double m1 = heuristicGaussian.getMean(i,0);
                            double v1 = p1 + m1;

                            heuristicGaussian.getVariance(i,0);

                            // We need to add the leaf utility effect back in
                            heuristicGaussian.setMean(i,0,v1);
                            heuristicGaussian.setVariance(i,0,Double.NaN);
                        }
                    }
                }

                if (group.getDistribution().getQueryLogLikelihood())
                {
                    throw new UnsupportedOperationException();
                }

                if (group.getDistribution().getQueryDistance() != QueryDistance.NONE)
                {
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    static public void nextGaussianPair(RandomNumberGenerator random, Pair<Double, Double> gaussians)
    {
        double z1 = gaussians.first;
        double z2 = gaussians.second;

        try
        {
            while (true)
            {
                double x1 = random.nextDouble() * 2.0d - 1.0d;
                double x2 = random.nextDouble() * 2.0d - 1.0d;
                double w = x1 * x1 + x2 * x2;

                if (w <= 1.0d && w > 0.0d)
                {
                    double logW = Math.log(w);

                    // It is just possible that this will be -Inf due to rounding
                    if (isNegativeInfinity(logW))
                    {
                        z1 = 0.0d;
                        z2 = 0.0d;
                    }
                    else
                    {
                        double sumSquared = -2.0d * logW;
                        double wi = Math.sqrt(sumSquared / w);
                        z1 = x1 * wi;
                        z2 = x2 * wi;
                    }

                    break;
                }
            }
        }
        finally
        {
            gaussians.first = z1;
            gaussians.second = z2;
        }
    }

    /**
     * Samples the continuous head variables and sets the samples in evidence.
     */
    public static boolean sampleGaussianIntoEvidence(CLGaussian distribution, int row, double[][] cholesky, Evidence evidence, Integer nextTime, RandomNumberGenerator random)
    {
        int m = distribution.getSortedContinuousHead().size();

        double[] z = new double[m];

        sampleGaussianHeads(distribution, row, cholesky, z, random);

        for (int i = 0; i < m; i++)
        {
            VariableContext headVariableContext = distribution.getSortedContinuousHead().get(i);

            Variable variable = headVariableContext.getVariable();
            Integer headTime = headVariableContext.getTime();

            Integer evidenceTime = headTime;

            if (evidenceTime != null)
            {
                evidenceTime = evidenceTime + nextTime;
            }

            evidence.set(variable, z[i], evidenceTime);
        }

        return true;
    }

    public static boolean sampleGaussianHeads(CLGaussian distribution, int row, double[][] cholesky, double[] z, RandomNumberGenerator random)
    {
        int m = distribution.getSortedContinuousHead().size();

        for (int i = 0; i < m; i++)
        {
            z[i] = distribution.getMean(row, i);
        }

        double gaussian2 = Double.NaN;
        boolean useGaussian2 = false;

        for (int k = 0; k < m; k++)
        {
            double gaussian;

            if (useGaussian2)
            {
                gaussian = gaussian2;

                useGaussian2 = false;
            }
            else
            {
                Pair<Double, Double> pair = new Pair<Double, Double>(0.0d, gaussian2);
                nextGaussianPair(random, pair);

                double gaussian1 = pair.first;
                gaussian2 = pair.second;

                gaussian = gaussian1;
                useGaussian2 = true;
            }

            for (int i = k; i < m; i++)
            {
                z[i] += gaussian * cholesky[i][k];
            }
        }

        return true;
    }


    /**
     * Throws a CancellationException if cancellation has been requested.
     */
    public static void checkCancellation(QueryOptions options)
    {
        if (options.getCancellation() == null)
        {
            return;
        }

        if (options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }
    }

    static CharCategory getCharCategory(char ch)
    {
        int type = Character.getType(ch);

        switch (type)
        {
            case Character.UNASSIGNED:
                return CharCategory.OTHER_NOT_ASSIGNED;
            case Character.UPPERCASE_LETTER:
                return CharCategory.UPPERCASE_LETTER;
            case Character.LOWERCASE_LETTER:
                return CharCategory.LOWERCASE_LETTER;
            case Character.TITLECASE_LETTER:
                return CharCategory.TITLECASE_LETTER;
            case Character.MODIFIER_LETTER:
                return CharCategory.MODIFIER_LETTER;
            case Character.OTHER_LETTER:
                return CharCategory.OTHER_LETTER;
            case Character.NON_SPACING_MARK:
                return CharCategory.NON_SPACING_MARK;
            case Character.ENCLOSING_MARK:
                return CharCategory.ENCLOSING_MARK;
            case Character.COMBINING_SPACING_MARK:
                return CharCategory.SPACING_COMBINING_MARK;
            case Character.DECIMAL_DIGIT_NUMBER:
                return CharCategory.DECIMAL_DIGIT_NUMBER;
            case Character.LETTER_NUMBER:
                return CharCategory.LETTER_NUMBER;
            case Character.OTHER_NUMBER:
                return CharCategory.OTHER_NUMBER;
            case Character.SPACE_SEPARATOR:
                return CharCategory.SPACE_SEPARATOR;
            case Character.LINE_SEPARATOR:
                return CharCategory.LINE_SEPARATOR;
            case Character.PARAGRAPH_SEPARATOR:
                return CharCategory.PARAGRAPH_SEPARATOR;
            case Character.CONTROL:
                return CharCategory.CONTROL;
            case Character.FORMAT:
                return CharCategory.FORMAT;
            case Character.PRIVATE_USE:
                return CharCategory.PRIVATE_USE;
            case Character.SURROGATE:
                return CharCategory.SURROGATE;
            case Character.DASH_PUNCTUATION:
                return CharCategory.DASH_PUNCTUATION;
            case Character.START_PUNCTUATION:
                return CharCategory.OPEN_PUNCTUATION;
            case Character.END_PUNCTUATION:
                return CharCategory.CLOSE_PUNCTUATION;
            case Character.CONNECTOR_PUNCTUATION:
                return CharCategory.CONNECTOR_PUNCTUATION;
            case Character.OTHER_PUNCTUATION:
                return CharCategory.OTHER_PUNCTUATION;
            case Character.MATH_SYMBOL:
                return CharCategory.MATH_SYMBOL;
            case Character.CURRENCY_SYMBOL:
                return CharCategory.CURRENCY_SYMBOL;
            case Character.MODIFIER_SYMBOL:
                return CharCategory.MODIFIER_SYMBOL;
            case Character.OTHER_SYMBOL:
                return CharCategory.OTHER_SYMBOL;
            case Character.INITIAL_QUOTE_PUNCTUATION:
                return CharCategory.INITIAL_QUOTE_PUNCTUATION;
            case Character.FINAL_QUOTE_PUNCTUATION:
                return CharCategory.FINAL_QUOTE_PUNCTUATION;
            default:
                throw new IllegalStateException();
        }
    }

    static double[][] choleskyDecompose(CLGaussian distribution, int row, Holder<Boolean> spd)
    {
        double[][] L;

        boolean comSpd = spd.value;

        try
        {
            // Number of rows and columns in our hermitian matrix
            int m = distribution.getSortedContinuousHead().size();

            L = new double[m][];
            comSpd = true;

            for (int i = 0; i < m; i++)
            {
                L[i] = new double[m];
            }

            for (int i = 0; i < m; i++)
            {
                for (int j = 0; j < i; j++)
                {
                    double sum = 0.0d;

                    for (int k = 0; k < j; k++)
                    {
                        sum += L[j][k] * L[i][k];
                    }

                    L[i][j] = (distribution.getCovariance(row,i,j) - sum) / L[j][j];
                }

                double sum = 0.0d;

                for (int k = 0; k < i; k++)
                {
                    sum += L[i][k] * L[i][k];
                }

                double a = distribution.getCovariance(row,i,i) - sum;
                comSpd = comSpd && a > 0;
                L[i][i] = Math.sqrt(Math.max(a,0.0d));

                // zero the upper triangle
                for (int k = i + 1; k < m; k++)
                {
                    L[i][k] = 0;
                }
            }
        }
        finally
        {
            spd.value = comSpd;
        }

        return L;
    }

    // Change the types of values to make them numerically compatible.
    public static Object promoteNumeric(Object value, Object another)
    {
        if (value == null)
        {
            return value;
        }

        if (value instanceof Integer && another instanceof Double)
        {
            double d = (double)(int)(Integer)value;
            return d;
        }
        else if (value instanceof Integer && another instanceof Float)
        {
            float f = (float)(int)(Integer)value;
            return f;
        }
        else if (value instanceof Float && another instanceof Double)
        {
            double d = (double)(float)(Float)value;
            return d;
        }

        return value;
    }

    public static boolean valuesEqual(Object lhsValue, Object rhsValue)
    {
        // Change the types of values to make them numerically compatible
        lhsValue = promoteNumeric(lhsValue, rhsValue);
        rhsValue = promoteNumeric(rhsValue, lhsValue);

        if (lhsValue instanceof Integer && rhsValue instanceof Integer)
        {
            return ((Integer)lhsValue).intValue() == ((Integer)rhsValue).intValue();
        }
        else if (lhsValue instanceof Double && rhsValue instanceof Double)
        {
            return ((Double)lhsValue).doubleValue() == ((Double)rhsValue).doubleValue();
        }
        else if (lhsValue instanceof Float && rhsValue instanceof Float)
        {
            return ((Float)lhsValue).floatValue() == ((Float)rhsValue).floatValue();
        }
        else if (lhsValue instanceof String && rhsValue instanceof String)
        {
            String lhsString = (String)lhsValue;
            String rhsString = (String)rhsValue;

            if (lhsString == null)
            {
                return rhsString == null;
            }
            else
            {
                return lhsString.equals(rhsString);
            }
        }
        else if (lhsValue instanceof Boolean && rhsValue instanceof Boolean)
        {
            return ((Boolean)lhsValue).booleanValue() == ((Boolean)rhsValue).booleanValue();
        }
        else
        {
            throw new ExpressionException("Comparison of types [" + typeName(lhsValue) + "] and [" + typeName(rhsValue) + "] not supported.");
        }
    }

    private static String typeName(Object obj)
    {
        if (obj == null)
        {
            return "null";
        }
        else
        {
            return obj.getClass().getName();
        }
    }

    public static void dividePosteriorInto(QueryDistribution posteriorQuery, Distribution link, QueryDistribution linkScratch)
    {
        link.marginalize(posteriorQuery.getDistribution());

        Distribution quotient = posteriorQuery.getDistribution().divide(link);

        CLGaussian quotientRealGaussian = quotient instanceof CLGaussian ? (CLGaussian)quotient : null;

        Distribution intoDistribution = linkScratch.getDistribution();

        quotient.getTable().copyTo(intoDistribution.getTable());

        if (quotientRealGaussian != null)
        {
            CLGaussian linkRealGaussian = (CLGaussian)intoDistribution;

            // copy real part too
            for (int r = 0; r < quotientRealGaussian.getTable().size(); r++)
            {
                for (int i = 0; i < quotientRealGaussian.getSortedContinuousHead().size(); i++)
                {
                    linkRealGaussian.setMean(r,i,quotientRealGaussian.getMean(r,i));

                    for (int j = i; j < quotientRealGaussian.getSortedContinuousHead().size(); j++)
                    {
                        linkRealGaussian.setCovariance(r,i,j,quotientRealGaussian.getCovariance(r,i,j));
                    }

                    for (int j = 0; j < quotientRealGaussian.getSortedContinuousTail().size(); j++)
                    {
                        linkRealGaussian.setWeight(r,i,j,quotientRealGaussian.getWeight(r,i,j));
                    }
                }
            }
        }

        copyQueryResults(posteriorQuery,linkScratch);
    }

    static Distribution[] absorbEvidenceIntoGaussians(Distribution[] distributions, Distribution distribution, Evidence evidence, Holder<Double> logLikelihood)
    {
        Distribution[] combined;

        double logLikelihoodValue = logLikelihood.value;

        try
        {
            logLikelihoodValue = 0.0d;

            VariableContextCollection variableContexts = distribution.getSortedVariables();

            {
                boolean abort = false;

                for (int v = 0, len1 = variableContexts.size(); v < len1; v++)
                {
                    Variable variable = variableContexts.get(v).getVariable();

                    if (variable.getNode().getVariables().size() != 1)
                    {
                        abort = true;
                        break;
                    }
                    else if (variable.getValueType() == VariableValueType.DISCRETE)
                    {
                        continue; // short-circuit
                    }
                    else
                    {
                        abort = true;
                        break;
                    }
                }

                if (!abort)
                {
                    return distributions; // short-circuit
                }
            }

            // Work with a copy
            List<Distribution> combinedDistributions = new ArrayList<Distribution>(Arrays.asList(distributions));

            for (int v = 0; v < variableContexts.size(); v++)
            {
                VariableContext variableContext = variableContexts.get(v);

                Variable variable = variableContext.getVariable();

                Node node = variable.getNode();

                if (node.getVariables().size() == 1 && variable.getValueType() == VariableValueType.DISCRETE)
                {
                    // short-circuit
                    continue;
                }

                Integer nullableTime = variableContext.getTime();

                Integer[] expandedTimes = null;

                if (nullableTime != null)
                {
                    expandedTimes = new Integer[node.getVariables().size()];

                    for (int j = 0; j < expandedTimes.length; j++)
                    {
                        expandedTimes[j] = nullableTime;
                    }
                }

                List<CLGaussian> associatedGaussians = new ArrayList<CLGaussian>();

                // Iterate backwards since we also remove any that overlap
                for (int d = combinedDistributions.size() - 1 ; d >= 0; d--)
                {
                    CLGaussian gaussian = combinedDistributions.get(d) instanceof CLGaussian ? (CLGaussian)combinedDistributions.get(d) : null;

                    if (gaussian != null && gaussian.getSortedVariables().containsAny(node.getVariables(), expandedTimes == null ? null : Arrays.asList(expandedTimes)))
                    {
                        combinedDistributions.remove(d);
                        associatedGaussians.add(gaussian);
                    }
                }

                if (associatedGaussians.size() == 1)
                {
                    // short-circuit if there is only one
                    combinedDistributions.add(associatedGaussians.get(0));
                }
                else if (associatedGaussians.size() > 1)
                {
                    addGaussiansBetween(associatedGaussians, combinedDistributions);
                    sortParentsFirst(associatedGaussians);
                    CLGaussian combinedGaussian = associatedGaussians.get(0);

                    for (int g = 1; g < associatedGaussians.size(); g++)
                    {
                        CLGaussian associatedGaussian = associatedGaussians.get(g);

                        // Re-assign
                        combinedGaussian = combinedGaussian.multiply(associatedGaussian);
                    }

                    Holder<Double> logLikelihoodContribution = new Holder<Double>(0.0d);

                    Distribution multiplied = instantiateEvidenceHeads(combinedGaussian, evidence, logLikelihoodContribution);
                    double contribution = logLikelihoodContribution.value;

                    combinedDistributions.add(multiplied);
                    logLikelihoodValue += contribution;
                }
            }

            combined = combinedDistributions.toArray(new Distribution[combinedDistributions.size()]);
        }
        finally
        {
            logLikelihood.value = logLikelihoodValue;
        }

        return combined;
    }

    /**
     * Reorders the Gaussians so that each comes after every other one holding a head among its
     * continuous tails, so that CLGaussian.multiply takes them as a parent and its child where it
     * can. Gaussians that condition one another keep their order.
     */
    static void sortParentsFirst(List<CLGaussian> gaussians)
    {
        for (int first = 0; first < gaussians.size() - 1; first++)
        {
            for (int next = first; next < gaussians.size(); next++)
            {
                if (!hasParentIn(gaussians.get(next), gaussians.subList(first, gaussians.size())))
                {
                    Collections.rotate(gaussians.subList(first, next + 1), 1);
                    break;
                }
            }
        }
    }

    /**
     * Moves into the group each other Gaussian that lies on a path from a head of the group down
     * to one of its tails: without it the group's product would be conditioned on a variable that
     * depends on its own heads.
     */
    private static void addGaussiansBetween(List<CLGaussian> group, List<Distribution> others)
    {
        List<CLGaussian> below = new ArrayList<CLGaussian>(group);
        List<CLGaussian> above = new ArrayList<CLGaussian>(group);
        for (boolean grown = true; grown; )
        {
            grown = false;
            for (Distribution other : others)
            {
                CLGaussian gaussian = other instanceof CLGaussian ? (CLGaussian)other : null;
                if (gaussian != null && !below.contains(gaussian) && hasParentIn(gaussian, below))
                {
                    below.add(gaussian);
                    grown = true;
                }
                if (gaussian != null && !above.contains(gaussian) && above.stream().anyMatch(g -> hasParentIn(g, List.of(gaussian))))
                {
                    above.add(gaussian);
                    grown = true;
                }
            }
        }
        for (int d = others.size() - 1; d >= 0; d--)
        {
            if (below.contains(others.get(d)) && above.contains(others.get(d)))
            {
                group.add((CLGaussian)others.remove(d));
            }
        }
    }

    private static boolean hasParentIn(CLGaussian gaussian, List<CLGaussian> others)
    {
        for (VariableContext tail : gaussian.getSortedContinuousTail())
        {
            for (CLGaussian other : others)
            {
                if (other != gaussian && other.getSortedContinuousHead().contains(tail.getVariable(), tail.getTime()))
                {
                    return true;
                }
            }
        }
        return false;
    }


    public static double maxDifference(Distribution distribution1, Distribution distribution2)
    {
        Table table1 = distribution1.getTable();
        Table table2 = distribution2.getTable();

        if (table1.size() != table2.size())
        {
            throw new IllegalStateException();
        }

        double max = 0.0d;

        for (int i = 0; i < table1.size(); i++)
        {
            max = Math.max(max, relativeError(table1.get(i),table2.get(i),true,false));
        }

        CLGaussian cLGaussian1 = distribution1 instanceof CLGaussian ? (CLGaussian)distribution1 : null;

        if (cLGaussian1 != null)
        {
            int m = cLGaussian1.getSortedContinuousHead().size();
            int k = cLGaussian1.getSortedContinuousTail().size();

            CLGaussian gaussian2 = (CLGaussian)distribution2;

            for (int r = 0; r < table1.size(); r++)
            {
                for (int i = 0; i < m; i++)
                {
                    max = Math.max(max,relativeError(cLGaussian1.getMean(r,i),gaussian2.getMean(r,i),false,false));

                    for (int j = i; j < m; j++)
                    {
                        max = Math.max(max,relativeError(cLGaussian1.getCovariance(r,i,j),gaussian2.getCovariance(r,i,j),false,false));
                    }

                    for (int j = 0; j < k; j++)
                    {
                        max = Math.max(max,relativeError(cLGaussian1.getWeight(r,i,j),gaussian2.getWeight(r,i,j),false,false));
                    }
                }
            }
        }

        return max;
    }

    public static double relativeError(double lhs, double rhs, boolean absolute, boolean excludeInfinite)
    {
        if (Double.isNaN(lhs) || Double.isNaN(rhs))
        {
            throw new IllegalStateException("A parameter value of NaN was detected");
        }

        if (Double.isInfinite(lhs) || Double.isInfinite(rhs))
        {
            throw new IllegalStateException("A parameter value of + or -Infinity was detected");
        }

        double difference = Math.abs(lhs - rhs);

        if (absolute)
        {
            return difference;
        }

        if (difference < 0.0000001d)
        {
            return difference;
        }

        if (Math.abs(lhs) < 0.0000001d || Math.abs(rhs) < 0.0000001d)
        {
            return difference;
        }

        // Note that if max(abs(lhs),abs(rhs)) approaches zero, then the relative error approaches the absolute error
        double result = difference / Math.max(Math.abs(lhs),Math.abs(rhs));

        return result;
    }

    public static Variable findCommonUtility(List<Variable> heuristicVariables)
    {
        if (heuristicVariables.size() == 0)
        {
            return null;
        }

        for (Variable heuristicVariable : heuristicVariables)
        {
            if (heuristicVariable.getKind() != VariableKind.UTILITY)
            {
                throw new IllegalArgumentException("Expecting a list of utility variables");
            }
        }

        if (heuristicVariables.size() == 1)
        {
            return heuristicVariables.get(0);
        }

        // Find the single leaf node shared by all the variables
        Node heuristicNode = findSingleNode(heuristicVariables,true);

        if (heuristicNode == null)
        {
            return null;
        }

        if (heuristicNode.getVariables().size() == 1)
        {
            return heuristicNode.getVariables().get(0);
        }
        else
        {
            return null;
        }
    }

    public static Distribution instantiateEvidenceHeads(CLGaussian distribution, Evidence evidence, Holder<Double> logLikelihood)
    {
        double logLikelihoodValue = logLikelihood.value;

        try
        {
            logLikelihoodValue = 0.0d;

            if (evidence.size() == 0)
            {
                return distribution; // short-circuit
            }

            if (distribution.getSortedContinuousTail().size() != 0)
            {
                return distribution; // short-circuit; we only handle fully instantiated heads
            }

            VariableContextCollection contexts = distribution.getSortedContinuousHead();
            int m = contexts.size();

            for (int i = 0; i < m; i++)
            {
                VariableContext context = contexts.get(i);
                Variable variable = context.getVariable();
                Integer nullableTime = context.getTime();

                Double measurement = evidence.get(variable, nullableTime);

                if (measurement != null)
                {
                    checkNoIntervention(evidence, variable, nullableTime, HeadTail.HEAD);
                    Pair<Double, Double> initial = new Pair<Double, Double>(0.0d, 0.0d);
                    CLGaussian instantiated = instantiateHeadValue(distribution, variable, nullableTime, measurement, initial);

                    double contribution = initial.second;

                    distribution = instantiated;

                    logLikelihoodValue = logLikelihoodValue + contribution;
                }
            }

            return distribution;
        }
        finally
        {
            logLikelihood.value = logLikelihoodValue;
        }
    }

    public static Node findSingleNode(List<Variable> variables, boolean includeFunctions)
    {
        HashSet<Node> nodes = collectNodes(variables,true);

        if (nodes.size() == 1)
        {
            for (Node n : nodes)
            {
                return n;
            }
        }

        return null;
    }

    public static HashSet<Node> collectNodes(List<Variable> heuristicVariables, boolean includeFunctions)
    {
        HashSet<Node> descendants = new HashSet<Node>();

        for (Variable v : heuristicVariables)
        {
            Node heuristicNode = v.getNode();

            List<Node> heuristicLeaves = findLeaves(heuristicNode,includeFunctions);

            for (Node n : heuristicLeaves)
            {
                descendants.add(n);
            }
        }

        return descendants;
    }

    public static List<Node> findLeaves(Node start, boolean includeFunctions)
    {
        if (start == null)
        {
            throw new NullPointerException("node");
        }

        Queue<Node> queue = new LinkedList<Node>();
        List<Node> leaves = new ArrayList<Node>();

        queue.add(start);

        while(queue.size() > 0)
        {
            Node node = queue.remove();

            if (node.getLinksOut().size() == 0)
            {
                if (includeFunctions)
                {
                    leaves.add(node);
                }
            }
            else
            {
                for (Link outLink : node.getLinksOut())
                {
                    Node child = outLink.getTo();

                    if (child != node)
                    {
                        queue.add(child);
                    }
                }
            }
        }

        return leaves;
    }

    public static void computeStatusArrays(int nodeStatesSize, Distribution[] links, boolean propagation, int nodeCount, Map<Integer,Integer> clusterNodesMap, Evidence evidence, Pair<Decision[],int[]> pair)
    {
        Decision[] nodeStates = pair.first;
        int[] nodeStatus = pair.second;

        try
        {
            nodeStates = new Decision[nodeStatesSize];
            nodeStatus = null;

            for (int i = 0; i < nodeStates.length; i++)
            {
                nodeStates[i] = Decision.YES;
            }

            if (propagation)
            {
                nodeStatus = new int[nodeStatesSize];

                for (int i = 0; i < links.length; i++)
                {
                    Distribution link = links[i];

                    if (link == null)
                    {
                        continue;
                    }

                    Table table = link.getTable();
                    VariableContextCollection contexts = table.getSortedVariables();

                    for (int j = 0, len2 = contexts.size(); j < len2; j++)
                    {
                        VariableContext context = contexts.get(j);
                        Variable variable = context.getVariable();
                        Node node = variable.getNode();
                        Integer nullableTime = context.getTime();

                        nodeStatus[clusterNodesMap.get(getNodeIndexAtTime(node,nullableTime,nodeCount))] |= 1;
                    }

                    CLGaussian linkReal = links[i] instanceof CLGaussian ? (CLGaussian)links[i] : null;

                    if (linkReal != null)
                    {
                        contexts = linkReal.getSortedContinuousHead();

                        for (int j = 0, len2 = contexts.size(); j < len2; j++)
                        {
                            VariableContext context = contexts.get(j);
                            Variable variable = context.getVariable();
                            Node node = variable.getNode();
                            Variable headVariable = variable;
                            Integer nullableTime = context.getTime();

                            int nodeIndexAtTime = clusterNodesMap.get(getNodeIndexAtTime(node,nullableTime,nodeCount));

                            if (evidence.getEvidenceType(headVariable,nullableTime) != EvidenceType.NONE)
                            {
                                nodeStates[nodeIndexAtTime] = Decision.DELAYED;
                            }

                            nodeStatus[nodeIndexAtTime] |= 2;
                        }
                    }
                }

                for (int i = 0; i < nodeStatus.length; i++)
                {
                    if ((nodeStatus[i] & 2) > 0)
                    {
                        if ((nodeStatus[i] & 1) > 0)
                        {
                            nodeStatus[i] = 1;
                        }
                        else
                        {
                            nodeStatus[i] = 0;
                        }
                    }
                    else
                    {
                        nodeStatus[i] = 2;
                    }
                }
            }
        }
        finally
        {
            pair.first = nodeStates;
            pair.second = nodeStatus;
        }
    }

    static boolean invokeDelayed(Callback<Integer> invokeDelayed, Variable variable, Integer time, Network network, Decision[] nodeStates, Map<Integer, Integer> clusterNodesMap)
    {
        Node node = variable.getNode();

        int nodeIndexAtTime = clusterNodesMap.get(getNodeIndexAtTime(node, time, network.getNodes().size()));

        if (nodeStates[nodeIndexAtTime] == Decision.DELAYED)
        {
            invokeDelayed.invoke(nodeIndexAtTime);
            nodeStates[nodeIndexAtTime] = Decision.YES;

            return true;
        }
        else
        {
            return false;
        }
    }

    public static void readEvidenceXml(Evidence evidence, InputStream input) throws XMLStreamException
    {
        if (input == null)
        {
            throw new NullPointerException("input");
        }

        Network network = evidence.getNetwork();

        Variable variable = null;
        Integer nullableTime = null;
        double[] soft = null;

        evidence.clear();

        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLStreamReader reader = factory.createXMLStreamReader(input);

        while (reader.hasNext())
        {
            int type = reader.next();

            String localName;

            switch ( type )
            {
                case XMLStreamReader.START_ELEMENT:

                    localName = reader.getLocalName();

                    if (localName != null && localName.equals("Evidence"))
                    {
                        Double version = parseXmlDouble(reader.getAttributeValue("", "version"));

                        if (version > 9.0)
                        {
                            throw new IllegalStateException(String.format("Version [%f] and earlier supported only, check for newer versions of the software",9.0));
                        }

                        String weight = reader.getAttributeValue("", "weight");

                        if (!isNullOrEmpty(weight))
                        {
                            evidence.setWeight(parseXmlDouble(weight));
                        }
                    }
                    else if (localName != null && localName.equals("Soft"))
                    {
                        soft = new double[variable.getStates().size()];
                    }
                    else if (localName != null && localName.equals("SoftValue"))
                    {
                        State state = readState(variable, reader);

                        String valueString = reader.getAttributeValue("", "value");

                        double value = parseXmlDouble(valueString);

                        soft[state.getIndex()] = value;
                    }
                    else if (localName != null && localName.equals("TimeValue"))
                    {
                        EvidenceType evidenceType = readEvidenceType(reader);

                        String timeString = reader.getAttributeValue("", "time");

                        if (!isNullOrEmpty(timeString))
                        {
                            nullableTime = parseIntSequence(timeString);
                        }
                        else
                        {
                            nullableTime = null;
                        }

                        InterventionType interventionType = readInterventionType(reader);

                        if (evidenceType == EvidenceType.HARD)
                        {
                            readEvidenceValue(evidence, variable, nullableTime, reader, interventionType);
                        }
                    }
                    else if (localName != null && localName.equals("Variable"))
                    {
                        String variableName = reader.getAttributeValue("", "name");

                        variable = network.getVariables().get(variableName);

                        if (variable == null)
                        {
                            throw new XMLStreamException("Variable [" + variableName +"] not found.  Names are case sensitive");
                        }

                        EvidenceType evidenceType = readEvidenceType(reader);

                        InterventionType interventionType = readInterventionType(reader);

                        if (evidenceType == EvidenceType.HARD)
                        {
                            readEvidenceValue(evidence, variable, null, reader, interventionType);
                        }
                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                    localName = reader.getLocalName();

                    if (localName != null && localName.equals("Variable"))
                    {
                        variable = null;
                        soft = null;
                        nullableTime = null;
                    }
                    else if (localName != null && localName.equals("Soft"))
                    {
                        evidence.setStates(variable, soft, nullableTime);
                    }
                    break;
            }
        }
    }

    private static EvidenceType readEvidenceType(XMLStreamReader reader) throws XMLStreamException
    {
        EvidenceType evidenceType = EvidenceType.HARD; // default

        String evidenceTypeString = reader.getAttributeValue("", "evidenceType");

        if (!isNullOrEmpty(evidenceTypeString))
        {
            if (evidenceTypeString != null && evidenceTypeString.equals("hard") ||
                    evidenceTypeString != null && evidenceTypeString.equals("Hard"))
            {
                evidenceType = EvidenceType.HARD;
            }
            else if (evidenceTypeString != null && evidenceTypeString.equals("none") ||
                    evidenceTypeString != null && evidenceTypeString.equals("None"))
            {
                evidenceType = EvidenceType.NONE;
            }
            else if (evidenceTypeString != null && evidenceTypeString.equals("soft") ||
                    evidenceTypeString != null && evidenceTypeString.equals("Soft"))
            {
                evidenceType = EvidenceType.SOFT;
            }
            else if (evidenceTypeString != null && evidenceTypeString.equals("temporal") ||
                    evidenceTypeString != null && evidenceTypeString.equals("Temporal"))
            {
                evidenceType = EvidenceType.TEMPORAL;
            }
            else
            {
                throw new XMLStreamException(String.format("Evidence type [%s] not recognized", evidenceTypeString));
            }
        }
        return evidenceType;
    }

    private static InterventionType readInterventionType(XMLStreamReader reader) throws XMLStreamException
    {
        InterventionType interventionType = InterventionType.NONE; // default

        String interventionTypeString = reader.getAttributeValue("", "interventionType");

        if (!isNullOrEmpty(interventionTypeString))
        {
            if (interventionTypeString != null && interventionTypeString.equals("none"))
            {
                interventionType = InterventionType.NONE;
            }
            else if (interventionTypeString != null && interventionTypeString.equals("do"))
            {
                interventionType = InterventionType.DO;
            }
            else if (interventionTypeString != null && interventionTypeString.equals("notApplicable"))
            {
                interventionType = InterventionType.NOT_APPLICABLE;
            }
            else
            {
                throw new XMLStreamException(String.format("Intervention type [%s] not recognized", interventionTypeString));
            }
        }
        return interventionType;
    }

    private static void readEvidenceValue(Evidence evidence, Variable variable, Integer nullableTime, XMLStreamReader reader, InterventionType interventionType) throws XMLStreamException
    {
        if (variable.getValueType() == VariableValueType.DISCRETE)
        {
            State state = readState(variable, reader);

            evidence.setState(state, nullableTime, interventionType);
        }
        else
        {
            String valueString = reader.getAttributeValue("", "value");

            if (isNullOrEmpty(valueString))
            {
                throw new XMLStreamException("value attribute not found");
            }
            else
            {
                double value = parseXmlDouble(valueString);

                evidence.set(variable, value, nullableTime, interventionType);
            }
        }
    }

    private static State readState(Variable variable, XMLStreamReader reader) throws XMLStreamException
    {
        State state;

        String stateName = reader.getAttributeValue("", "state");

        if (isNullOrEmpty(stateName))
        {
            throw new XMLStreamException("state attribute not found");
        }
        else
        {
            state = variable.getStates().get(stateName);

            if (state == null)
            {
                throw new XMLStreamException("State [" + stateName + "] not found.  Names are case sensitive");
            }
        }
        return state;
    }

    private static void writeVariableEvidence(Evidence evidence, Variable variable, XMLStreamWriter writer) throws XMLStreamException
    {
        EvidenceType evidenceType = evidence.getEvidenceType(variable);

        if (evidenceType == EvidenceType.NONE)
        {
            return;
        }

        writer.writeStartElement("Variable");
        writer.writeAttribute("name", variable.getName());

        writeEvidenceType(writer, evidenceType);
        writeInterventionType(writer, evidence.getEvidenceTypes(variable).getInterventionType());

        if (evidenceType == EvidenceType.HARD)
        {
            writeHardEvidence(evidence, variable, null, writer);
        }
        else if (evidenceType == EvidenceType.SOFT)
        {
            writeSoftEvidence(evidence, variable, null, writer);
        }
        else if (evidenceType == EvidenceType.TEMPORAL)
        {
            int maxTime = evidence.getMaxTime(variable);

            for (int time = 0; time <= maxTime; time++)
            {
                evidenceType = evidence.getEvidenceType(variable, time);
                if (evidenceType != EvidenceType.NONE)
                {
                    writer.writeStartElement("TimeValue");

                    writeEvidenceType(writer, evidenceType);

                    writer.writeAttribute("time", String.valueOf(time));

                    writeInterventionType(writer, evidence.getEvidenceTypes(variable, time).getInterventionType());

                    if (evidenceType == EvidenceType.HARD)
                    {
                        writeHardEvidence(evidence, variable, time, writer);
                    }
                    else
                    {
                        writeSoftEvidence(evidence, variable, time, writer);
                    }

                    writer.writeEndElement();
                }
            }
        }

        writer.writeEndElement();
    }

    private static void writeEvidenceType(XMLStreamWriter writer, EvidenceType evidenceType) throws XMLStreamException
    {
        if (evidenceType == EvidenceType.HARD)
        {
            // default
        }
        else if (evidenceType == EvidenceType.SOFT)
        {
            writer.writeAttribute("evidenceType", "soft");
        }
        else if (evidenceType == EvidenceType.TEMPORAL)
        {
            writer.writeAttribute("evidenceType", "temporal");
        }
        else if (evidenceType == EvidenceType.NONE)
        {
            throw new IllegalStateException();
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    private static void writeInterventionType(XMLStreamWriter writer, InterventionType interventionType) throws XMLStreamException
    {
        if (interventionType == InterventionType.NONE)
        {
            // default
        }
        else if (interventionType == InterventionType.DO)
        {
            writer.writeAttribute("interventionType", "do");
        }
        else if (interventionType == InterventionType.NOT_APPLICABLE)
        {
            // not written
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    private static void writeSoftEvidence(Evidence evidence, Variable variable, Integer time, XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartElement("Soft");

        double[] soft = new double[variable.getStates().size()];

        evidence.getStates(variable, soft, time);

        for (int i = 0; i < soft.length; i++)
        {
            double soft2 = soft[i];

            if (soft2 == 0)
            {
                continue;
            }

            writer.writeStartElement("SoftValue");

            writer.writeAttribute("state", variable.getStates().get(i).getName());
            writer.writeAttribute("value", formatXmlDouble(soft2));

            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    private static void writeHardEvidence(Evidence evidence, Variable variable, Integer time, XMLStreamWriter writer) throws XMLStreamException
    {
        if (variable.getValueType() == VariableValueType.DISCRETE)
        {
            int state = evidence.getState(variable, time);

            writer.writeAttribute("state", variable.getStates().get(state).getName());
        }
        else
        {
            writer.writeAttribute("value", formatXmlDouble(evidence.get(variable, time)));
        }
    }

    public static void writeEvidenceXml(Evidence evidence, OutputStream output) throws XMLStreamException {

        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        XMLStreamWriter writer = factory.createXMLStreamWriter( output );

        if (evidence == null)
        {
            throw new NullPointerException("evidence");
        }
        if (writer == null)
        {
            throw new NullPointerException("writer");
        }

        writer.writeStartDocument();
        writer.writeStartElement( "Evidence" );

        writer.writeAttribute("version", formatXmlDouble(9.0));

        if (evidence.getWeight() != 1d)
        {
            writer.writeAttribute("weight", formatXmlDouble(evidence.getWeight()));
        }

        Variable[] variables = new Variable[evidence.size()];

        evidence.getVariables(variables);

        for (Variable variable : variables)
        {
            writeVariableEvidence(evidence, variable, writer);
        }

        writer.writeEndElement();

        writer.flush();
    }


    static void buildIndexMaps(Network network, Distribution[] links, int propagationLinks, IndexMaps<int[][], Map<Integer,Integer>, NodeList, IntegerList> indexMaps)
    {
        int[][] linkIndexes = indexMaps.first;

        // Create a mapping from link index to node indexes.
        // We compute the unique list of nodes and an index array for each link.

        Map<Integer,Integer> clusterNodesMap = indexMaps.second;
        NodeList clusterNodes = indexMaps.third;
        IntegerList clusterTimes = indexMaps.fourth;

        try {

            linkIndexes = new int[propagationLinks][];

            int nodeCount = network.getNodes().size();

            clusterNodesMap = new HashMap<Integer,Integer>();

            clusterNodes = new NodeList(4);
            clusterTimes = new IntegerList(4);

            int nodes = 0;

            // Created once and cleared at each loop start
            HashSet<Integer> used = new HashSet<Integer>();

            // Build an array of indexes for each propagation link's nodes
            for (int j = 0; j < propagationLinks; j++)
            {
                used.clear();

                VariableContextCollection contexts = links[j].getSortedVariables();

                int[] ordinallyIndexedNodes = new int[contexts.size()];
                int numberOfDistinctNodes = 0;

                for (int v = 0, len = contexts.size(); v < len; v++)
                {
                    Node node = contexts.get(v).getVariable().getNode();
                    Integer time = contexts.get(v).getTime();

                    int nodeIndex = getNodeIndexAtTime(node, time, nodeCount);

                    if (used.add(nodeIndex))
                    {
                        int unique;

                        Integer intRef = clusterNodesMap.get(nodeIndex);

                        if (intRef != null)
                        {
                            unique = intRef;
                        }
                        else
                        {
                            unique = nodes++;

                            clusterNodesMap.put(nodeIndex,unique);

                            clusterNodes.add(node);
                            clusterTimes.add(time);
                        }

                        ordinallyIndexedNodes[numberOfDistinctNodes++] = unique;
                    }
                }

                if (numberOfDistinctNodes == contexts.size())
                {
                    linkIndexes[j] = ordinallyIndexedNodes;
                }
                else
                {
                    int[] trimmedToDistinct = new int[numberOfDistinctNodes];
                    for (int c = 0; c < numberOfDistinctNodes; c++)
                    {
                        trimmedToDistinct[c] = ordinallyIndexedNodes[c];
                    }
                    linkIndexes[j] = trimmedToDistinct;
                }
            }
        }
        finally
        {
            indexMaps.first = linkIndexes;
            indexMaps.second = clusterNodesMap;
            indexMaps.third = clusterNodes;
            indexMaps.fourth = clusterTimes;
        }
    }

    static int[] getNodeStateCounts(int nodes, Node[] clusterNodes)
    {
        int[] states = new int[nodes];
        for (int i = 0; i < nodes; i++)
        {
            Node node = clusterNodes[i];
            int s = 1;
            for (int j = 0, len2 = node.getVariables().size(); j < len2; j++)
            {
                s *= node.getVariables().get(j).getStates().size();
            }
            states[i] = s;
        }
        return states;
    }

    public static boolean isFunctionNode(Node node, boolean checkParents)
    {
        if (node.getVariables().size() == 1 && node.getVariables().get(0).getKind() == VariableKind.FUNCTION)
        {
            return true;
        }

        return false;
    }

    public static double weightedAverage(double linkTotal, double gaussianValue, double linkValue, double linkTailValue, double linkNumberInTails, boolean localConditional)
    {
        double result = linkTotal * gaussianValue;

        if (localConditional)
        {
            result = (result + linkNumberInTails * linkValue) / (gaussianValue + linkValue + linkTailValue);
        }
        else
        {
            result = result / (gaussianValue + linkValue + linkTailValue);
        }

        return result;
    }

    public static double blendSufficientStats(double original, double effectiveCount, double linkCount, double linkParentCount, double linkParentModel)
    {
        if (linkCount > 0 || linkParentCount > 0)
        {
            return (original * effectiveCount + (linkCount + linkParentCount) * linkParentModel) / (effectiveCount + linkCount + linkParentCount);
        }
        else
        {
            return original;
        }
    }

    public static void fitGaussianVariance(SpecialMath varianceSums, SpecialMath crossProductVariance, CLGaussian distribution, int parentRegion, double effectiveSampleSize, double priorCount, boolean applyParentCount, double parentCount, boolean matchSamplingForNegativeInfinity, DoubleLookup<Integer, Double> varianceCounts, PairDoubleLookup<Integer,Integer,Double> covarianceCounts, Holder<Double> parentCountUsed)
    {
        double parentCountUse = parentCountUsed.value;

        try
        {
            applyStatistics(varianceSums, crossProductVariance, distribution, parentRegion, 0d, parentCountUse, false, 0d, matchSamplingForNegativeInfinity, varianceCounts, covarianceCounts);

            boolean spd = isPositiveDefiniteWithMargin(distribution, parentRegion, 0d);

            if (spd)
            {
                return;
            }

            // Grow the count until the region is spd
            do
            {
                if (!(parentCountUse < 9223372036854775807d))
                {
                    if (!matchSamplingForNegativeInfinity && !spd)
                    {
                        throw new IllegalStateException("Gaussian distribution is not spd.");
                    }

                    return;
                }

                if (parentCountUse < 0)
                {
                    throw new IllegalArgumentException();
                }

                parentCountUse = parentCountUse == 0d ? 1e-7d : parentCountUse * 10;

                applyStatistics(varianceSums, crossProductVariance, distribution, parentRegion, 0d, parentCountUse, false, 0d, matchSamplingForNegativeInfinity, varianceCounts, covarianceCounts);
            }
            while (!(spd = isPositiveDefinite(distribution, parentRegion)));
        }
        finally
        {
            parentCountUsed.value = parentCountUse;
        }
    }

    private static void applyStatistics(SpecialMath varianceSums, SpecialMath crossProductVariance, CLGaussian distribution, int parentRegion, double effectiveSampleSize, double priorCount, boolean applyParentCount, double parentCount, boolean matchSamplingForNegativeInfinity, DoubleLookup<Integer, Double> varianceCounts, PairDoubleLookup<Integer, Integer, Double> covarianceCounts)
    {
        int m = varianceSums.getDimension();

        if (varianceSums.hasWeight())
        {
            for (int i = 0; i < m; i++)
            {
                distribution.setMean(parentRegion, i, varianceSums.getMean(i));
            }
        }

        if (crossProductVariance.hasWeight())
        {
            for (int i = 0; i < m; i++)
            {
                Double countValue = varianceCounts.invoke(i);

                double value = blendSufficientStats(crossProductVariance.getVariance(i), Math.exp(crossProductVariance.getLogWeight()), effectiveSampleSize, priorCount, countValue != null ? countValue : 1d);

                if (Double.isNaN(value))
                {
                    throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics is NaN.",distribution.getSortedContinuousHead().get(i).getVariable().getName()));
                }

                if (parentCount > 0d)
                {
                    value += parentCount;
                }

                if (value < 0d)
                {
                    // Tolerance for floating point error
                    if (!(value > -1e-8d))
                    {
                        throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics must be non negative.",distribution.getSortedContinuousHead().get(i).getVariable().getName()));
                    }

                    value = 0d;
                }

                if (value == 0d && !matchSamplingForNegativeInfinity && !((countValue != null ? countValue : 1d) > 0))
                {
                    throw new UnsupportedOperationException(String.format("Zero global variance detected for variable [%s].",distribution.getSortedContinuousHead().get(i).getVariable().getName()));
                }

                distribution.setVariance(parentRegion, i, value);
            }

            // set covariance elements
            for (int i = 0; i < m; i++)
            {
                for (int j = 0; j < i; j++)
                {
                    Double countObj = covarianceCounts.invoke(i, j);

                    double value = weightedAverage(crossProductVariance.getCovariance(i,j), Math.exp(crossProductVariance.getLogWeight()), effectiveSampleSize, priorCount, countObj != null ? countObj : 0d, applyParentCount);

                    if (Double.isNaN(value))
                    {
                        throw new IllegalStateException("Covariance value calculated from the sufficient statistics is NaN.");
                    }

                    distribution.setCovariance(parentRegion, i, j, value);
                }
            }
        }
    }
    public static Evidence propagateEvidence(Network network, Evidence requested, Evidence copy, Variable[] variables, int variableCount, Holder<Boolean> copied)
    {
        Evidence effective = requested;

        boolean copiedValue = copied.value;

        try
        {
            if (network == null)
            {
                throw new NullPointerException("network");
            }

            copiedValue = false;

            if (requested.size() == 0)
            {
                return requested; // short-circuit
            }

            NetworkVariableCollection allVariables = network.getVariables();
            int numVariables = allVariables.size();

            Integer[] learned = new Integer[numVariables];
            Boolean[] allValuesNonZero = new Boolean[network.getNodes().size()];

            // Use a queue rather than recursion
            Queue<Node> queue = new LinkedList<Node>();

            for (int v = 0; v < variableCount; v++)
            {
                Variable variable = variables[v];

                if (variable.getValueType() == VariableValueType.DISCRETE)
                {
                    if (variable.getKind() == VariableKind.DECISION)
                    {
                        continue;
                    }

                    if (variable.getNode().getTemporalType() != TemporalType.CONTEMPORAL)
                    {
                        continue;
                    }

                    // Evidence on a variable with a do() intervention is not propagated
                    if (requested.getEvidenceTypes(variable).getInterventionType() == InterventionType.DO)
                    {
                        continue;
                    }

                    EvidenceType type = requested.getEvidenceType(variable);

                    if (type == EvidenceType.HARD)
                    {
                        learned[variable.getIndex()] = requested.getState(variable);

                        if (variable.getNode().getVariables().size() == 1)
                        {
                            queue.add(variable.getNode());
                        }
                    }
                }
            }

            if (queue.size() == 0)
            {
                return requested; // short-circuit
            }

            while (queue.size() > 0)
            {
                Node currentNode = queue.remove();

                int currentIndex = currentNode.getIndex();

                // Visit parents
                for (int p = 0, len2 = currentNode.getLinksIn().size(); p < len2; p++)
                {
                    Node parentNode = currentNode.getLinksIn().get(p).getFrom();

                    if (parentNode.getVariables().size() != 1)
                    {
                        continue;
                    }

                    if (parentNode.getTemporalType() != TemporalType.CONTEMPORAL)
                    {
                        continue;
                    }


                    Variable parentVariable = parentNode.getVariables().get(0);

                    if (parentVariable.getValueType() != VariableValueType.DISCRETE)
                    {
                        continue;
                    }

                    int parentVariableIndex = parentVariable.getIndex();

                    if (requested.getEvidenceType(parentVariable) == EvidenceType.SOFT)
                    {
                        continue;
                    }

                    if (requested.getEvidenceTypes(parentVariable).getInterventionType() == InterventionType.DO)
                    {
                        continue;
                    }

                    if (currentNode.getDistribution() == null)
                    {
                        throw new InvalidNetworkException("Distribution for node [" + currentNode.getName() + "] unspecified.");
                    }

                    Table table = currentNode.getDistribution().getTable();

                    // Note that this is done lazily, on demand
                    Boolean areAllValuesNonZero = allValuesNonZero[currentIndex];

                    if (areAllValuesNonZero == null)
                    {
                        areAllValuesNonZero = allValuesNonZero[currentIndex] = table.areAllValuesNonZero();
                    }

                    if (areAllValuesNonZero)
                    {
                        continue;
                    }

                    Pair<Integer, Boolean> parentResult = new Pair<Integer, Boolean>(0,false);

                    findMatchingState(table,parentVariable,learned,parentResult);

                    int learnedValue = parentResult.first;
                    boolean requiresCopy = parentResult.second;

                    if (requiresCopy)
                    {
                        copiedValue = true;
                    }

                    // already learned this value (after its table was checked against it)
                    if (learnedValue == -1 || learned[parentVariableIndex] != null)
                    {
                        continue; // no match
                    }

                    learned[parentVariableIndex] = learnedValue;

                    // the learned state must also be possible under the parent's own table (a missing one is reported later)
                    if (parentNode.getDistribution() != null)
                    {
                        findMatchingState(parentNode.getDistribution().getTable(), parentVariable, learned, parentResult);
                        copiedValue |= parentResult.second;
                    }

                    queue.add(parentNode);

                    // Copy on write
                    if (effective != copy)
                    {
                        copy.copy(requested);
                        effective = copy;
                    }

                    effective.setState(parentVariable,learnedValue);
                }

                for (int c = 0, len2 = currentNode.getLinksOut().size(); c < len2; c++)
                {
                    // Visit children
                    Node childNode = currentNode.getLinksOut().get(c).getTo();

                    if (childNode.getVariables().size() != 1)
                    {
                        continue;
                    }

                    if (childNode.getTemporalType() != TemporalType.CONTEMPORAL)
                    {
                        continue;
                    }

                    Variable childVariable = childNode.getVariables().get(0);

                    if (childVariable.getValueType() != VariableValueType.DISCRETE)
                    {
                        continue;
                    }

                    int childVariableIndex = childVariable.getIndex();

                    if (requested.getEvidenceType(childVariable) == EvidenceType.SOFT)
                    {
                        continue;
                    }

                    if (requested.getEvidenceTypes(childVariable).getInterventionType() == InterventionType.DO)
                    {
                        continue;
                    }

                    if (childNode.getDistribution() == null)
                    {
                        throw new InvalidNetworkException("Distribution for node [" + childNode.getName() + "] unspecified.");
                    }

                    Table table = childNode.getDistribution().getTable();

                    // Note that this is done lazily, on demand
                    Boolean areAllValuesNonZero = allValuesNonZero[childNode.getIndex()];

                    if (areAllValuesNonZero == null)
                    {
                        areAllValuesNonZero = allValuesNonZero[childNode.getIndex()] = table.areAllValuesNonZero();
                    }

                    if (areAllValuesNonZero)
                    {
                        continue;
                    }

                    Pair<Integer, Boolean> childResult = new Pair<Integer, Boolean>(-1,false);

                    findMatchingState(table,childVariable,learned,childResult);

                    int learnedValue = childResult.first;
                    boolean requiresCopy = childResult.second;

                    if (requiresCopy)
                    {
                        copiedValue = true;
                    }

                    // already learned this value (after its table was checked against it)
                    if (learnedValue == -1 || learned[childVariableIndex] != null)
                    {
                        continue; // no match
                    }

                    learned[childVariableIndex] = learnedValue;

                    queue.add(childNode);

                    // Copy on write
                    if (effective != copy)
                    {
                        copy.copy(requested);
                        effective = copy;
                    }

                    effective.setState(childVariable,learnedValue);
                }
            }

            // values implied by inconsistent evidence depend on the visiting order: keep the evidence as given
            return copiedValue ? requested : effective;
        }
        finally
        {
            copied.value = copiedValue;
        }
    }
    private static void findMatchingState(Table table, Variable variable, Integer[] learned, Pair<Integer, Boolean> result)
    {
        // Make sure the values in the result are valid in case of an early exception
        int value = result.first;
        boolean requiresCopy = result.second;

        try
        {
            IntList fixedComparerIndexes = new IntList(0);
            IntList fixedIndexValues = new IntList(0);

            VariableContextCollection allVariableContexts = table.getSortedVariables();
            int[] limits = new int[allVariableContexts.size()];

            for (int v2 = 0; v2 < allVariableContexts.size(); v2++)
            {
                VariableContext context = allVariableContexts.get(v2);

                Variable variable2 = context.getVariable();

                limits[v2] = variable2.getStates().size();

                Integer knownValue = learned[variable2.getIndex()];

                if (knownValue != null)
                {
                    // We know the state of this variable, so record it to compare later
                    fixedComparerIndexes.add(v2);
                    fixedIndexValues.add(knownValue);
                }
            }

            Integer estimatedState = null;

            int searchVariableIndex = allVariableContexts.indexOf(variable);
            int[] index = new int[allVariableContexts.size()];

            for (int i = 0, len2 = table.size(); i < len2; i++)
            {
                double tableValue = table.get(i);

                if (tableValue != 0)
                {
                    boolean isLocalMatch = true;

                    for (int j = 0, len3 = fixedComparerIndexes.size; j < len3; j++)
                    {
                        if (fixedIndexValues.values[j] != index[fixedComparerIndexes.values[j]])
                        {
                            isLocalMatch = false;
                            break;
                        }
                    }

                    if (isLocalMatch)
                    {
                        int searchVariableValue = index[searchVariableIndex];

                        if (estimatedState != null)
                        {
                            if (searchVariableValue != (int)estimatedState)
                            {
                                // More than one possible state
                                value = -1;
                                requiresCopy = false;
                                return;
                            }
                        }
                        else
                        {
                            estimatedState = index[searchVariableIndex];
                        }
                    }
                }

                // increment the state indexes, last variable fastest
                for (int j2 = index.length - 1; j2 >= 0; j2--) {

                    index[j2] += 1;

                    if (index[j2] == limits[j2]) {

                        index[j2] = 0;
                    }
                    else {
                        break;
                    }
                }

            }

            if (estimatedState != null)
            {
                value = estimatedState;
                requiresCopy = false;
            }
            else
            {
                value = -1;
                requiresCopy = true;
            }

        }
        finally
        {
            result.first = value;
            result.second = requiresCopy;
        }
    }
    public static void addVariableAliases(Network network, List<Expression> expressions)
    {
        for (Variable variable : network.getVariables())
        {
            if (!isNullOrEmpty(variable.getExpressionAlias()))
            {
                expressions.add(createNullEqualsExpression("VariableProxy", variable.getExpressionAlias()));
            }
        }
    }
    public static void addVariableValues(Network network, ValueSource valueSource, ValueSink valueSink)
    {
        for (Variable variable : network.getVariables())
        {
            if (!isNullOrEmpty(variable.getExpressionAlias()))
            {
                valueSink.put(variable.getExpressionAlias(), valueSource.getVariableProxy(variable));
            }
        }
    }
    public static List<Labeled> getProxyTypes()
    {
        List<Labeled> types = new ArrayList<Labeled>();

        types.add(new TypeEntry( ProxyTypes.randomType.getName(), ProxyTypes.randomType.getType()));
        types.add(new TypeEntry( ProxyTypes.randomType.getType().getSimpleName(), ProxyTypes.randomType.getType()));

        types.add(new TypeEntry( ProxyTypes.assertType.getName(), ProxyTypes.assertType.getType()));
        types.add(new TypeEntry( ProxyTypes.assertType.getType().getSimpleName(), ProxyTypes.assertType.getType()));

        types.add(new TypeEntry( ProxyTypes.mathType.getName(), ProxyTypes.mathType.getType()));
        types.add(new TypeEntry( ProxyTypes.mathType.getType().getSimpleName(), ProxyTypes.mathType.getType()));

        List<Labeled> bayesGroupList = new ArrayList<Labeled>();
        List<Labeled> groupList = new ArrayList<Labeled>();

        addProxyTypes(groupList);

        bayesGroupList.add(new NamedTypeGroup("Stats", groupList));
        types.add(new NamedTypeGroup("Bayes", bayesGroupList));

        addProxyTypes(types);

        types.add(new TypeEntry("VariableProxy", VariableProxy.class));
        types.add(new TypeEntry("StateProxy", StateProxy.class));
        types.add(new TypeEntry("StatesProxy", StatesProxy.class));
        types.add(new TypeEntry("IntervalProxy", IntervalProxy.class));
        types.add(new TypeEntry("NodeProxy", NodeProxy.class));
        types.add(new TypeEntry("NodeVariablesProxy", NodeVariablesProxy.class));
        types.add(new TypeEntry("LinkProxy", LinkProxy.class));
        types.add(new TypeEntry("NodeLinksProxy", NodeLinksProxy.class));

        return types;
    }

    private static void addProxyTypes(List<Labeled> list)
    {
        for (TypeDescriptor type : ProxyTypes.types)
        {
            list.add(new TypeEntry(type.getName(), type.getType()));
        }
    }
    public static Expression createNullEqualsExpression(String typeName, String name)
    {
        return QueryGroup.invocationExpression(QueryGroup.identifierName(Token.createIdentifier(typeName)), new ExpressionWrapper<DeclaratorNode>(new ExpressionBuilder<>(QueryGroup.variableDeclarator(Token.createIdentifier(name), null, QueryGroup.equalsValueClause(Token.fromKind(TokenKind.EQUALS_TOKEN), QueryGroup.literalExpression(TokenKind.NULL_LITERAL_EXPRESSION, Token.fromKind(TokenKind.NULL_KEYWORD)))))));
    }
    public static Table instantiateTableEvidence(Table distribution, Evidence evidence, Integer nextTime, Pair<Double,Double> logLikelihood)
    {
        Table r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            logLikelihoodValue = 1d;
            logLikelihoodScaleValue = 0d;

            VariableContextCollection variableContextCollection = distribution.getSortedVariables();

            Integer[] tableModelIndex = null;
            int m = variableContextCollection.size();

            int count = 0;

            for (int i = 0; i < m; i++)
            {
                VariableContext tailVariableContext = variableContextCollection.get(i);
                Variable variable = tailVariableContext.getVariable();
                Integer variableTime = tailVariableContext.getTime();

                Integer evidenceTime = variableTime;

                if (evidenceTime != null && nextTime != null)
                {
                    evidenceTime = evidenceTime + nextTime;
                }

                if (evidence.getEvidenceType(variable,evidenceTime) != EvidenceType.HARD)
                {
                    continue;
                }

                checkNoIntervention(evidence,variable,evidenceTime,tailVariableContext.getHeadTail());

                if (tableModelIndex == null)
                {
                    tableModelIndex = new Integer[m];
                }

                count += 1;

                tableModelIndex[i] = evidence.getState(variable,evidenceTime);
            }

            if (count <= 0)
            {
                return distribution; // short-circuit
            }

            Table copy = distribution.instantiate(tableModelIndex);

            Pair<Double,Double> scale = new Pair<Double,Double>(1.0d, 0.0d);

            normalizeDistribution(copy,scale);

            logLikelihoodValue = scale.first;
            logLikelihoodScaleValue = scale.second;

            r = copy;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return r;
    }

    public static Distribution absorbEvidence(Node node, Distribution distribution, Evidence evidence, Integer nextTime, boolean allFrames, Pair<Double,Double> logLikelihood)
    {
        Distribution r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            logLikelihoodValue = 1d;
            logLikelihoodScaleValue = 0d;

            if (evidence.size() == 0)
            {
                return distribution; // short-circuit
            }

            // This is what we will absorb evidence into
            Distribution leftHand;

            {
                ExpressionHead<Distribution,Double,Double> pair = new ExpressionHead<Distribution,Double,Double>(distribution, 1.0d, 0.0d);

                leftHand = pair.a;

                double virtualMeasurements = pair.b;
                double sufficientParameters = pair.c;

                try
                {
                    virtualMeasurements = 1.0d;
                    sufficientParameters = 0.0d;

                    NodeVariableCollection heads = node.getVariables();

                    int m = heads.size();

                    for (int i = 0; i < m; i++)
                    {
                        Variable head = heads.get(i);

                        if (head.getValueType() != VariableValueType.DISCRETE)
                        {
                            continue;
                        }

                        Integer headTime =  node.getTemporalType() ==  TemporalType.TEMPORAL ? nextTime : null;

                        if (evidence.getEvidenceType(head, headTime) != EvidenceType.SOFT)
                        {
                            continue;
                        }

                        // Get the soft evidence values
                        double[] softEvidenceVirtualMeasurementCount = new double[head.getStates().size()];

                        evidence.getStates(head, softEvidenceVirtualMeasurementCount, headTime);

                        if (leftHand.isReadOnly())
                        {
                            leftHand = leftHand.copy();
                        }

                        // Multiply in the soft evidence
                        Table virtualEvidenceTable = new Table(new VariableContext(head, headTime != null ? 0 : null, HeadTail.TAIL));

                        virtualEvidenceTable.copyFrom(softEvidenceVirtualMeasurementCount);

                        leftHand.getTable().multiplyInPlace(virtualEvidenceTable);

                        Pair<Double,Double> scale = new Pair<Double,Double>(0d,0d);

                        normalizeDistribution(leftHand.getTable(),scale);

                        double contributedVirtualMeasurements = scale.first;
                        double sufficientStatisticInfluence = scale.second;

                        virtualMeasurements *= contributedVirtualMeasurements;
                        sufficientParameters += sufficientStatisticInfluence;
                    }
                }
                finally
                {
                    pair.a = leftHand;
                    pair.b = virtualMeasurements;
                    pair.c = sufficientParameters;
                }

                logLikelihoodValue *= virtualMeasurements;
                logLikelihoodScaleValue += sufficientParameters;
            }

            if (leftHand instanceof CLGaussian)
            {
                CLGaussian gaussian = (CLGaussian)leftHand;

                Pair<Double,Double> intoContribution = new Pair<Double,Double>(0.0d, 0.0d);

                Distribution intoResult = instantiateGaussianEvidence(gaussian, evidence, allFrames ? null : nextTime, intoContribution);

                double contribution = intoContribution.first;
                double sufficientStatsContribution = intoContribution.second;

                leftHand = intoResult;
                logLikelihoodValue *= contribution;
                logLikelihoodScaleValue += sufficientStatsContribution;
            }
            else
            {
                // Just a table, not a gaussian

                Pair<Double,Double> intoContribution = new Pair<Double,Double>(1.0d, 0.0);

                Table intoResult = instantiateTableEvidence(leftHand.getTable(), evidence, allFrames ? null : nextTime, intoContribution);

                double contribution = intoContribution.first;
                double sufficientStatsContribution = intoContribution.second;

                leftHand = intoResult;
                logLikelihoodValue *= contribution;
                logLikelihoodScaleValue += sufficientStatsContribution;
            }

            r = leftHand;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return r;
    }

    public static Distribution instantiateGaussianEvidence(CLGaussian distribution, Evidence evidence, Integer nextTime, Pair<Double, Double> logLikelihood)
    {
        Distribution r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            // Collect and apply tails
            Pair<Double, Double> initial1 = new Pair<Double, Double>(logLikelihoodValue, logLikelihoodScaleValue);
            distribution = instantiateDiscreteEvidence(distribution, evidence, nextTime, initial1);
            logLikelihoodValue = initial1.first;
            logLikelihoodScaleValue = initial1.second;

            {
                VariableContextCollection tailVariableContexts = distribution.getSortedContinuousTail();

                int m = tailVariableContexts.size();
                Double[] measurements = null;

                for (int i = 0; i < m; i++)
                {
                    VariableContext tailVariableContext = tailVariableContexts.get(i);
                    Variable variable = tailVariableContext.getVariable();
                    Integer variableTime = tailVariableContext.getTime();

                    Integer evidenceTime = variableTime;

                    if (evidenceTime != null && nextTime != null)
                    {
                        evidenceTime = evidenceTime + nextTime;
                    }

                    Double measurement = evidence.get(variable, evidenceTime);

                    if (measurement == null)
                    {
                        continue;
                    }

                    checkNoIntervention(evidence,variable,evidenceTime,HeadTail.TAIL);

                    if (measurements == null)
                    {
                        measurements = new Double[m];
                    }

                    measurements[i] = measurement;
                }

                if (measurements != null)
                {
                    distribution = distribution.instantiateTails(measurements);
                }
            }

            if (distribution.getSortedContinuousTail().size() != 0)
            {
                // Tails remain, so the heads cannot be instantiated

                r = distribution;

                return r;
            }

            // Collect and apply heads
            {
                VariableContextCollection headVariableContexts = distribution.getSortedContinuousHead();

                int m = headVariableContexts.size();
                Double[] measurements = null;

                int count = 0;

                // NB doing a first pass to collect all values
                for (int i = 0; i < m; i++)
                {
                    VariableContext headVariableContext = headVariableContexts.get(i);
                    Variable variable = headVariableContext.getVariable();
                    Integer variableTime = headVariableContext.getTime();

                    Integer evidenceTime = variableTime;

                    if (evidenceTime != null && nextTime != null)
                    {
                        evidenceTime = evidenceTime + nextTime;
                    }

                    Double measurement = evidence.get(variable, evidenceTime);

                    if (measurement != null)
                    {
                        checkNoIntervention(evidence,variable,evidenceTime,HeadTail.HEAD);
                        count += 1;
                    }

                    if (measurements == null)
                    {
                        measurements = new Double[m];
                    }

                    measurements[i] = measurement;
                }

                if (count == 0)
                {
                    r = distribution;
                    return r;
                }

                if (count == m)
                {
                    double[] mapped = new double[m];

                    for (int i = 0; i < m; i++)
                    {
                        Double value = measurements[i];

                        mapped[i] = value;
                    }

                    Pair<Double, Double> initial = new Pair<Double, Double>(0.0d, 0.0d);
                    r = instantiateHeadsTable(distribution, mapped, initial);

                    logLikelihoodValue *= initial.first;
                    logLikelihoodScaleValue += initial.second;

                    return r;
                }

                // Only some heads have evidence

                Pair<Double, Double> initial = new Pair<Double, Double>(0.0d, 0.0d);
                r = instantiateHeadsDistribution(distribution, measurements, initial);
                logLikelihoodValue *= initial.first;
                logLikelihoodScaleValue += initial.second;

                return r;
            }
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }
    }

    public static void checkNoIntervention(Evidence evidence, Variable variable, Integer evidenceTime, HeadTail headTail)
    {
        if (headTail == HeadTail.TAIL)
        {
            // Tail variables are not checked
            return;
        }

        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, evidenceTime);

        if (evidenceTypes.getInterventionType() == InterventionType.DO)
        {
            throw new UnsupportedOperationException("Instantiation of variables with interventions (do-operator) not currently supported (e.g. when calculating log-likelihood with interventions)");
        }
    }

    public static CLGaussian instantiateDiscreteEvidence(CLGaussian distribution, Evidence evidence, Integer nextTime, Pair<Double, Double> logLikelihood)
    {
        CLGaussian r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            logLikelihoodValue = 1d;
            logLikelihoodScaleValue = 0d;

            VariableContextCollection tableVariableContexts = distribution.getTable().getSortedVariables();

            Integer[] tableModelIndex = null;
            int n = tableVariableContexts.size();

            for (int i = 0; i < n; i++)
            {
                VariableContext tableVariableContext = tableVariableContexts.get(i);
                Variable variable = tableVariableContext.getVariable();
                Integer variableTime = tableVariableContext.getTime();

                Integer evidenceTime = variableTime;

                if (evidenceTime != null && nextTime != null)
                {
                    evidenceTime = evidenceTime + nextTime;
                }

                Integer state = evidence.getState(variable, evidenceTime);

                if (state == null)
                {
                    continue;
                }

                checkNoIntervention(evidence,variable,evidenceTime,tableVariableContext.getHeadTail());

                if (tableModelIndex == null)
                {
                    tableModelIndex = new Integer[n];
                }

                tableModelIndex[i] = state;
            }

            if (tableModelIndex == null)
            {
                r = distribution;
                return r;
            }

            CLGaussian instantiated = distribution.instantiateDiscrete(tableModelIndex);

            Pair<Double,Double> scale = new Pair<Double,Double>(0.0d, 0.0d);
            normalizeDistribution(instantiated,scale);

            double actualModel = scale.first;
            double sufficientStatsContribution = scale.second;

            logLikelihoodValue *= actualModel;
            logLikelihoodScaleValue += sufficientStatsContribution;

            r = instantiated;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return r;
    }
    public static Table instantiateHeadsTable(CLGaussian distribution, double[] heads, Pair<Double, Double> logLikelihood)
    {
        Table r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            double[] logDistributionTable_h = new double[distribution.getTable().size()];

            CLGaussian gaussian = distribution;

            Table valuesNormalized = distribution.instantiateHead(heads, logDistributionTable_h);

            Pair<Double,Double> scale = new Pair<Double,Double>(logLikelihoodValue, logLikelihoodScaleValue);
            applyLogNormalization(gaussian,valuesNormalized,logDistributionTable_h,scale);

            logLikelihoodValue = scale.first;
            logLikelihoodScaleValue = scale.second;

            r = valuesNormalized;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return r;
    }

    public static Distribution instantiateHeadsDistribution(CLGaussian distribution, Double[] heads, Pair<Double, Double> logLikelihood)
    {
        Distribution r;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            double[] logDistributionTable_h = new double[distribution.getTable().size()];

            CLGaussian gaussian = distribution;

            Distribution valuesNormalized = distribution.instantiateHeads(heads, logDistributionTable_h);

            Pair<Double,Double> scale = new Pair<Double,Double>(logLikelihoodValue, logLikelihoodScaleValue);
            applyLogNormalization(gaussian,valuesNormalized.getTable(),logDistributionTable_h,scale);

            logLikelihoodValue = scale.first;
            logLikelihoodScaleValue = scale.second;

            r = valuesNormalized;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return r;
    }

    private static void applyLogNormalization(CLGaussian distribution, Table valuesNormalized, double[] logDistributionTable_h,  Pair<Double, Double> logLikelihood)
    {
        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            for (int i1 = 0; i1 < logDistributionTable_h.length; i1++)
            {
                logDistributionTable_h[i1] += Math.log(distribution.getTable().get(i1));
            }

            int stateCombinations = countStateCombinations(valuesNormalized);

            Pair<Double,Double> scale = new Pair<Double,Double>(0.0d, logLikelihoodScaleValue);
            normalizeLogs(logDistributionTable_h,stateCombinations,scale);

            double sufficientStatsContribution = scale.second;

            logLikelihoodScaleValue = sufficientStatsContribution;

            for (int i1 = 0; i1 < logDistributionTable_h.length; i1++)
            {
                valuesNormalized.set(i1,logDistributionTable_h[i1]);
            }

            logLikelihoodValue = Math.exp(logLikelihoodScaleValue);
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }
    }

    public static CLGaussian instantiateHeadValue(CLGaussian distribution, Variable variable, Integer time, Double value, Pair<Double, Double> logLikelihood)
    {
        CLGaussian gaussian;

        double logLikelihoodValue = logLikelihood.first;
        double logLikelihoodScaleValue = logLikelihood.second;

        try
        {
            double[] logDistributionTable_h = new double[distribution.getTable().size()];

            gaussian = distribution.instantiateHead(variable, value, time, logDistributionTable_h);

            Pair<Double,Double> scale = new Pair<Double, Double>(logLikelihoodValue, logLikelihoodScaleValue);

            applyLogNormalization(distribution, gaussian.getTable(), logDistributionTable_h, scale);

            logLikelihoodValue = scale.first;
            logLikelihoodScaleValue = scale.second;
        }
        finally
        {
            logLikelihood.first = logLikelihoodValue;
            logLikelihood.second = logLikelihoodScaleValue;
        }

        return gaussian;
    }

    public static String readStreamToString(InputStream stream, String charsetName)
    {
        Scanner scanner = new Scanner(stream, charsetName).useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";

        try
        {
            stream.close();
            return text;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
    public static boolean isPositiveInfinity(double value)
    {
        return Double.POSITIVE_INFINITY == value;
    }
    public static boolean isNegativeInfinity(double value)
    {
        return Double.NEGATIVE_INFINITY == value;
    }

    // log(exp(logX) + exp(logY)), computed stably
    public static double logSumExp(double logX, double logY)
    {
        if (isNegativeInfinity(logX))
        {
            return logY;
        }

        if (isNegativeInfinity(logY))
        {
            return logX;
        }

        double max = Math.max(logX, logY);

        return Math.log(Math.exp(logX - max) + Math.exp(logY - max)) + max;
    }

    public static void collectQueryNodes(Evidence evidence, Variable[] variables, int variableCount, Integer maxTime, NodeList nodes, IntegerList times, Network network, PropagationMethod propagation)
    {
        int nodeCount = network.getNodes().size();

        nodes.size = 0;
        times.size = 0;

        if (propagation == PropagationMethod.MAX)
        {
            for (int i = 0; i < nodeCount; i++)
            {
                Node node = network.getNodes().get(i);

                if (isFunctionNode(node, true))
                {
                    continue;
                }

                if (node.getTemporalType() == TemporalType.TEMPORAL)
                {
                    for (int t = 0; maxTime != null && t <= maxTime; t++)
                    {
                        nodes.add(node);
                        times.add(t);
                    }
                }
                else
                {
                    nodes.add(node);
                    times.add(null);
                }
            }

            return;
        }

        HashSet<Integer> added = new HashSet<Integer>();

        for (int i = 0; i < variableCount; i++)
        {
            Variable variable = variables[i];
            Node node = variable.getNode();

            if (node.getTemporalType() == TemporalType.TEMPORAL)
            {
                int variableMaxTime = evidence.getMaxTime(variable);

                for (int t = 0; t <= variableMaxTime; t++)
                {
                    if (evidence.getEvidenceType(variable, t) != EvidenceType.NONE && added.add(node.getIndex() + nodeCount * t))
                    {
                        nodes.add(node);
                        times.add(t);
                    }
                }
            }
            else if (added.add(node.getIndex()))
            {
                nodes.add(node);
                times.add(null);
            }
        }
    }

    public static void normalizeLogs(double[] array, double condition, Pair<Double,Double> scaleValue)
    {
        double contribution = scaleValue.first;
        double sufficientContribution = scaleValue.second;

        try
        {
            if (array == null)
            {
                throw new NullPointerException();
            }

            if (array.length <= 0)
            {
                throw new IllegalArgumentException( "Array must have at least one entry" );
            }

            // identify maximum

            double max = array[0];

            for (int i = 1; i < array.length; i++)
            {
                max = Math.max(max,array[i]);
            }

            if (isNegativeInfinity(max))
            {
                // everything is zero
                for (int i = 0; i < array.length; i++)
                {
                    array[i] = 0;
                }

                contribution = Double.NEGATIVE_INFINITY;
                sufficientContribution = 0d;

                return;
            }

            if (isPositiveInfinity(max))
            {
                // Share the mass between the +INF entries
                int plusInfinityCount = 0;

                for (int i = 0; i < array.length; i++)
                {
                    if (isPositiveInfinity(array[i]))
                    {
                        plusInfinityCount += 1;
                    }
                }

                for (int i = 0; i < array.length; i++)
                {
                    if (isPositiveInfinity(array[i]))
                    {
                        array[i] = condition / plusInfinityCount;
                    }
                    else
                    {
                        array[i] = 0;
                    }
                }

                contribution = Double.POSITIVE_INFINITY;
                sufficientContribution = Double.POSITIVE_INFINITY;

                return;
            }

            double sum = 0;

            for (int i = 0; i < array.length; i++)
            {
                double lx = Math.exp(array[i] - max);
                sum += lx;
            }

            double logSum = max + Math.log(sum);

            double log_count = Math.log(condition);

            contribution = logSum;
            sufficientContribution = logSum - log_count;

            // now scale back and convert from logs
            for (int i = 0; i < array.length; i++)
            {
                array[i] = Math.exp((log_count + array[i] - logSum));
            }
        }
        finally
        {
            scaleValue.first = contribution;
            scaleValue.second = sufficientContribution;
        }
    }

    public static int getVariableIndexAtTime(Variable variable, Integer time, int nodeCount)
    {
        int index = variable.getIndex();

        if (time != null)
        {
            index = index + (int)time * nodeCount;
        }

        return index;
    }
    public static int getNodeIndexAtTime(Node node, Integer time, int nodeCount)
    {
        int index = node.getIndex();

        if  (time != null)
        {
            index = index + (int)time * nodeCount;
        }

        return index;
    }
    public static Integer maxTime(Integer a, Integer b)
    {
        Integer maxTime = null;

        if (a != null && b != null)
        {
            maxTime = Math.max((int)a, (int)b);
        }
        else if (a != null && b == null)
        {
            maxTime = a;
        }
        else if (b != null && a == null)
        {
            maxTime = b;
        }
        else
        {
            maxTime = null;
        }

        return maxTime;
    }
    public static Integer maxEvidenceTime(Evidence evidence, Variable[] variables, int variableCount, Integer terminalTime)
    {
        Integer maxTime = null;

        for (int i = 0; i < variableCount; i++)
        {
            Variable variable = variables[i];

            if (variable.getNode().getTemporalType() == TemporalType.TERMINAL)
            {
                if (terminalTime == null)
                {
                    throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                }

                if (maxTime == null)
                {
                    maxTime = terminalTime;
                }
                else
                {
                    if (terminalTime > maxTime)
                    {
                        maxTime = terminalTime;
                    }
                }
            }
            else
            {
                Integer variableMax = evidence.getMaxTime(variable);

                if (variableMax != null)
                {
                    if (maxTime == null)
                    {
                        maxTime = variableMax;
                    }
                    else
                    {
                        if (variableMax > maxTime)
                        {
                            maxTime = variableMax;
                        }
                    }
                }
            }
        }

        return maxTime;
    }
    public static Integer maxDistributionTime(Distribution igMaxDistribution, Integer terminalTime)
    {
        Integer maxTime = null;

        VariableContextCollection collection = igMaxDistribution.getSortedVariables();

        for (int i = 0, len1 = collection.size(); i < len1; i++)
        {
            VariableContext context = collection.get(i);

            if (context.getTime() != null)
            {
                if (maxTime == null)
                {
                    maxTime = context.getTime();
                }
                else
                {
                    if (context.getTime() > maxTime)
                    {
                        maxTime = context.getTime();
                    }
                }
            }
            else if (context.getVariable().getNode().getTemporalType() == TemporalType.TERMINAL)
            {
                if (maxTime == null)
                {
                    maxTime = terminalTime;
                }
                else
                {
                    if (terminalTime > maxTime)
                    {
                        maxTime = terminalTime;
                    }
                }
            }
        }

        return maxTime;
    }
    public static int parseIntSequence(CharSequence chars)
    {
        // don't do full validation here

        int result = 0;
        char ch;
        int sign = 1;

        for (int c = 0, len = chars.length(); c < len; c++)
        {
            ch = chars.charAt(c);

            if (isXmlWhitespace(ch))
            {
                continue;
            }

            if (0x30 <= ch && ch <= 0x39)
            {
                result = result * 10 + (int)ch - 0x30;
            }
            else if (ch == '-')
            {
                sign = -1;
            }
            else if (ch == '+')
            {
                // default
            }
            else
            {
                throw new NumberFormatException("Not a number: " + chars);
            }
        }

        return result * sign;
    }
    private static CharSequence trimWhitespace(CharSequence chars)
    {
        int start = 0;

        for (int c = 0, len = chars.length(); c < len; c++)
        {
            char ch = chars.charAt(c);

            if (isXmlWhitespace(ch))
            {
                start += 1;
            }
            else
            {
                break;
            }
        }

        int end = chars.length() - 1;

        for (int c = end, len = start; c > len; c--)
        {
            char ch = chars.charAt(c);

            if (isXmlWhitespace(ch))
            {
                end -= 1;
            }
            else
            {
                break;
            }
        }

        if (start == 0 && end == chars.length() - 1)
        {
            return chars;
        }

        return chars.subSequence(start,end + 1);
    }

    private static boolean isXmlWhitespace(char ch)
    {
        if (ch > 0x20)
        {
            return false;
        }

        if (ch != 0x9 && ch != 0xA && ch != 0xD && ch != 0x20)
        {
            return false;
        }

        return true;
    }
    public static double parseXmlDouble(CharSequence chars)
    {
        // NB doing some basic validation here

        String value = trimWhitespace(chars).toString();

        if (value.equals("NaN"))
        {
            return Double.NaN;
        }

        if (value.equals("INF"))
        {
            return Double.POSITIVE_INFINITY;
        }

        if (value.equals("-INF"))
        {
            return Double.NEGATIVE_INFINITY;
        }

        if (value.length() == 0 || !(isNumericChar(value.charAt(0)) && isNumericChar(value.charAt(value.length() - 1))))
        {
            throw new NumberFormatException(value);
        }

        return Double.parseDouble(value);
    }

    public static String formatXmlDouble(double value)
    {
        if (Double.isNaN(value))
        {
            return "NaN";
        }

        if (value == Double.POSITIVE_INFINITY)
        {
            return "INF";
        }

        if (value == Double.NEGATIVE_INFINITY)
        {
            return "-INF";
        }

        return String.valueOf(value);
    }
    private static boolean isNumericChar(char ch)
    {
        if ('0' <= ch && ch <= '9')
        {
            return true;
        }

        if (ch == '+' || ch == '-' || ch == '.')
        {
            return true;
        }

        return false;
    }
    public static void applyNoisyDistribution(Distribution distribution, NoisyType noisyType)
    {
        // nothing to do without tails
        boolean hasTails = false;

        for (VariableContext variableContext : distribution.getSortedVariables())
        {
            if (variableContext.isTail())
            {
                hasTails = true;
                break;
            }
        }

        if (!hasTails)
        {
            return;
        }

        {
            CLGaussian real = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

            if (real != null)
            {
                if (distribution.getTable().size() != 1)
                {
                    throw new UnsupportedOperationException();
                }

                if (distribution.getTable().get(0) != 1.0d)
                {
                    throw new IllegalStateException();
                }

                if (real.getSortedContinuousHead().size() != 1)
                {
                    throw new IllegalStateException();
                }

                real.setMean(0,0,0d);
                real.setVariance(0,0,0d);

                // Set all tail weights to 1
                for (int i = 0; i < real.getSortedContinuousTail().size(); i++)
                {
                    real.setWeight(0,0,i,1d);
                }

                return;
            }
        }

        // Head variables are iterated last
        int headStateCount = 1;

        List<VariableContext> headVariables = null;
        TableIterator iterator = null;
        int[] indexes = null;

        ExpressionHead<TableIterator,int[],List<VariableContext>> iteratorHandle = new ExpressionHead<TableIterator, int[], List<VariableContext>>(iterator, indexes, headVariables);

        initNoisyIterator(distribution.getTable(), iteratorHandle);

        iterator = iteratorHandle.a;
        indexes = iteratorHandle.b;
        headVariables = iteratorHandle.c;

        for (int i1 = 0; i1 < headVariables.size(); i1++)
        {
            headStateCount *= headVariables.get(i1).getVariable().getStates().size();
        }

        int stepSize = distribution.getTable().size() / headStateCount;

        for (int step = 0; step < stepSize; step++)
        {
            iterator.getStates(indexes);

            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;

            for (int i = 0; i < indexes.length - headVariables.size(); i++)
            {
                min = Math.min(indexes[i], min);
                max = Math.max(indexes[i], max);
            }

            for (int i = 0; i < headStateCount; i++)
            {
                if (noisyType == NoisyType.NOISY_OR_MAX)
                {
                    iterator.setValue(max == i ? 1.0d : 0.0d);
                }
                else
                {
                    if (noisyType == NoisyType.NONE)
                    {
                        throw new IllegalArgumentException("Noisy type cannot be none");
                    }

                    throw new IllegalArgumentException(String.format("Noisy type [%s] not recognized",noisyType));
                }

                iterator.increment();
            }
        }
    }
    private static void initNoisyIterator(Table distribution, ExpressionHead<TableIterator,int[],List<VariableContext>> iteratorHandle)
    {
        TableIterator iterator = iteratorHandle.a; // Note: This is for output
        int[] indexes = iteratorHandle.b; // Note: This is for output
        List<VariableContext> headVariables = iteratorHandle.c; // Note: This is for output

        try
        {
            List<VariableContext> variables = new ArrayList<VariableContext>(distribution.getSortedVariables().size());
            headVariables = new ArrayList<VariableContext>();

            for (int i = 0; i < distribution.getSortedVariables().size(); i++)
            {
                VariableContext variable = distribution.getSortedVariables().get(i);

                if (variable.getHeadTail() == HeadTail.HEAD)
                {
                    headVariables.add(variable);
                }
                else
                {
                    variables.add(variable);
                }
            }

            variables.addAll(headVariables);

            iterator = new TableIterator(distribution, variables);
            indexes = new int[distribution.getSortedVariables().size()];

        }
        finally
        {
            iteratorHandle.a = iterator;
            iteratorHandle.b = indexes;
            iteratorHandle.c = headVariables;
        }
    }

    public static Map<String,Node> createLinkNodes(Node child, Network network, List<Node> nodes, UniqueIdGenerator assignedNames)
    {
        Map<String,Node> result = new HashMap<String, Node>();

        for (Link linkIn : child.getLinksIn())
        {
            // Map from link node variables to the child's variables
            Map<Variable,Variable> map = new HashMap<Variable,Variable>();

            Node parent = linkIn.getFrom();

            // Copy the child node as a link node from the parent
            Node linkNode = child.copy();
            linkNode.getDistributionOptions().setNoisyType(NoisyType.NONE);

            linkNode.setName(parent.getName() + " - " + child.getName() + "_" + assignedNames.next());

            for (int i = 0; i < linkNode.getVariables().size(); i++)
            {
                Variable linkVariable = linkNode.getVariables().get(i);
                linkVariable.setName(parent.getName() + " - " + linkVariable.getName() + "_" + assignedNames.next());

                linkVariable.setExpressionAlias(null);

                Variable realVariable = child.getVariables().get(i);

                Variable cachedVariable = realVariable;

                map.put(linkVariable,cachedVariable);
            }

            network.getNodes().add(linkNode);

            network.getLinks().add(new Link(parent,linkNode));

            linkNode.newDistribution();

            NodeDistributionKey key = child.getDistributionOptions().getNoisyType() == NoisyType.NONE ?
                    new NodeDistributionKey() : // zero key (table distribution)
                    new NodeDistributionKey(0,parent);

            Distribution distribution = child.getDistributions().get(key);

            if (distribution != null)
            {
                Distribution linkNodeDistribution = linkNode.newDistribution();

                List<Variable> variables = new ArrayList<Variable>();

                for (int i = 0; i < linkNodeDistribution.getTable().getSortedVariables().size(); i++)
                {
                    VariableContext context = linkNodeDistribution.getSortedVariables().get(i);
                    Variable variable = context.getVariable();

                    Variable corresponding = map.get(variable);

                    if (corresponding != null)
                    {
                        variables.add(corresponding);
                    }
                    else
                    {
                        variables.add(variable);
                    }
                }

                // Assign each item the value from the original distribution
                TableIterator iterator = new TableIterator(distribution.getTable(), variables,null);

                CLGaussian distributionReal = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
                CLGaussian linkNodeReal = linkNodeDistribution instanceof CLGaussian ? (CLGaussian)linkNodeDistribution : null;

                for (int i = 0; i < linkNodeDistribution.getTable().size(); i++)
                {
                    linkNodeDistribution.getTable().set(i, iterator.getValue());

                    if (linkNodeReal != null)
                    {
                        double mean = distributionReal.getMean(i,0);

                        if (mean != 0.0d)
                        {
                            throw new UnsupportedOperationException("Non zero mean on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT +"] algorithm");
                        }

                        double variance = distributionReal.getVariance(i,0);

                        if (variance != 0.0d)
                        {
                            throw new UnsupportedOperationException("Non zero variance on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT +"] algorithm");
                        }

                        if (child.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException("Expected only 1 variable in leaf utility");
                        }

                        if (parent.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException("Multi-variable nodes not supported as parents of leaf utility nodes with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT +"] algorithm");
                        }

                        // Copy the weight of the parent onto the link node
                        linkNodeReal.setWeight(i,0,0,distributionReal.getWeight(i,0,distributionReal.getSortedContinuousTail().indexOf(parent.getVariables().get(0))));
                    }

                    iterator.increment();
                }

                linkNode.setDistribution(linkNodeDistribution);
            }

            nodes.add(linkNode);

            result.put(parent.getName(),linkNode);
        }

        return result;
    }
    public static void adjustZeroProbabilityGaussians(List<QueryDistribution> queries)
    {
        for (QueryDistribution output : queries)
        {
            if (!output.getIsEnabled())
            {
                continue;
            }

            CLGaussian real = output.getDistribution() instanceof CLGaussian ? (CLGaussian)output.getDistribution() : null;

            if (real == null)
            {
                continue;
            }

            if (real.getSortedContinuousTail().size() > 0)
            {
                throw new UnsupportedOperationException("AdjustZeroProbabilityGaussians does not support Gaussians with tails.");
            }

            // Set the continuous parameters of zero probability rows to NaN
            for (int i = 0; i < real.getTable().size(); i++)
            {
                if (real.getTable().get(i) != 0.0d)
                {
                    continue;
                }

                for (int j = 0; j < real.getSortedContinuousHead().size(); j++)
                {
                    real.setMean(i,j,Double.NaN);
                    real.setVariance(i,j,Double.NaN);

                    for (int k = j + 1; k < real.getSortedContinuousHead().size(); k++)
                    {
                        real.setCovariance(i,j,k,Double.NaN);
                    }
                }
            }
        }
    }
    static void copyQueryResults(QueryDistribution from, QueryDistribution to)
    {
        to.setLogLikelihood(from.getLogLikelihood());
        to.setDistance(from.getDistance());
    }

    public static void forEachNodeTime(List<VariableContext> variableContexts, NodeTimeCallback<Node, Integer> callback)
    {
        Node headNode = null;
        Integer headTime = null;

        for (int i = 0, len = variableContexts.size(); i < len; i++)
        {
            VariableContext context = variableContexts.get(i);

            Variable variable = context.getVariable();
            Node node = variable.getNode();

            Integer time = context.getTime();

            boolean different = true;

            if (i > 0)
            {
                different = node != headNode;

                if (!different)
                {
                    if (time == null ? headTime != null : !time.equals(headTime))
                    {
                        different = true;
                    }
                }
            }

            if (different)
            {
                callback.invoke(node,time);
            }

            // Track head
            headNode = node;
            headTime = time;
        }
    }

    public static void forEachNodeTimeArray(VariableContext[] variableContexts, int variableCount, NodeTimeCallback<Node, Integer> callback)
    {
        Node headNode = null;
        Integer headTime = null;

        for (int i = 0, len = variableCount; i < len; i++)
        {
            VariableContext context = variableContexts[i];

            Variable variable = context.getVariable();
            Node node = variable.getNode();

            Integer time = context.getTime();

            boolean different = true;

            if (i > 0)
            {
                different = node != headNode;

                if (!different)
                {
                    if (time == null ? headTime != null : !time.equals(headTime))
                    {
                        different = true;
                    }
                }
            }

            if (different)
            {
                callback.invoke(node,time);
            }

            // Track head
            headNode = node;
            headTime = time;
        }
    }
    public static void normalizeTable(Table table, QueryOptions options) throws InconsistentEvidenceException {
        if (options.getPropagation() == PropagationMethod.MAX) {
            // normalize so that the maximum is 1
            double max = table.get(0);
            for (int i = 1; i < table.size(); i++) {
                double value = table.get(i);
                max = Math.max(max,value);
            }
            if (max == 0.0d) {
                throw new InconsistentEvidenceException();
            }
            for (int i = 0; i < table.size(); i++) {
                double value = table.get(i);
                value = value / max;
                table.set(i,value);
            }
        } else {
            if (!table.normalize()) {
                throw new InconsistentEvidenceException();
            }
        }
    }
    static void copyQueryOptions(QueryOptions from, QueryOptions to, boolean deep) {
        if (deep) {
            to.setCancellation(from.getCancellation());
        }
        to.setLogLikelihood(from.getLogLikelihood());
        to.setConflict(from.getConflict());
        to.setPropagation(from.getPropagation());
        to.setQueryEvidenceMode(from.getQueryEvidenceMode());
        to.setTerminalTime(from.getTerminalTime());
        to.setDecisionAlgorithm(from.getDecisionAlgorithm());
        to.setCausalEffectKind(from.getCausalEffectKind());
        to.setInconsistentEvidenceMode(from.getInconsistentEvidenceMode());
        to.setCausalInferenceFactory(from.getCausalInferenceFactory());
        if (from instanceof QuerySamplingOptions && to instanceof QuerySamplingOptions) {
            QuerySamplingOptions toSampling = (QuerySamplingOptions)to;
            QuerySamplingOptions fromSampling = (QuerySamplingOptions)from;
            toSampling.setSampleCount(fromSampling.getSampleCount());
        }
    }
    public static boolean shouldRetractEvidence(Distribution distribution, QueryOptions queryOptions,  Evidence evidence) {
        if (queryOptions.getQueryEvidenceMode() != QueryEvidenceMode.RETRACT_QUERY_EVIDENCE) {
            return false;
        }
        VariableContextCollection contexts = distribution.getSortedVariables();
        int count = contexts.size();
        for (int i = 0; i < count; i++) {
            VariableContext context = contexts.get(i);
            EvidenceType evidenceType = evidence.getEvidenceType(context.getVariable(), context.getTime());
            if (evidenceType != EvidenceType.NONE) {
                // query variables with evidence
                return true;
            }
        }
        return false;
    }
    public static void queryWithRetractedEvidence(QueryDistribution query, QueryOptions queryOptions, Inference inference, QueryOptions flatOptions, QueryOutput flatOutput, Evidence origEvidence, Evidence flatEvidence, BoolHolder flatEvidenceIsOrig) throws InconsistentEvidenceException {
        inference.setEvidence(flatEvidence);
        if (!flatEvidenceIsOrig.value) {
            flatEvidence.copy(origEvidence);
            flatEvidenceIsOrig.value = true;
        }
        // retract query evidence
        Distribution orig = query.getDistribution();
        VariableContextCollection contexts = orig.getSortedVariables();
        for (int i = 0; i < contexts.size(); i++) {
            VariableContext context = contexts.get(i);
            EvidenceType evidenceType = flatEvidence.getEvidenceType(context.getVariable(), context.getTime());
            if (evidenceType != EvidenceType.NONE) {
                flatEvidence.clear(context.getVariable(), context.getTime());
            }
        }
        inference.getQueryDistributions().clear();
        QueryDistribution q2 = inference.getQueryDistributions().add(query.getDistribution());
        q2.setQueryLogLikelihood(query.getQueryLogLikelihood());
        q2.setComparison(QueryComparison.NONE);
        copyQueryOptions(queryOptions, flatOptions, true);
        flatOptions.setLogLikelihood(false);
        flatOptions.setConflict(false);
        inference.query(flatOptions, flatOutput);
        query.setLogLikelihood(q2.getLogLikelihood());
        // put back query evidence
        inference.getQueryDistributions().clear();
        orig = query.getDistribution();
        contexts = orig.getSortedVariables();
        for (int i = 0; i < contexts.size(); i++) {
            VariableContext context = contexts.get(i);
            Double value = origEvidence.get(context.getVariable(), context.getTime());
            if (value != null) {
                EvidenceTypes evidenceTypes = origEvidence.getEvidenceTypes(context.getVariable(), context.getTime());
                flatEvidence.set(context.getVariable(), value, context.getTime(), evidenceTypes.getInterventionType());
            } else if (origEvidence.getEvidenceType(context.getVariable(), context.getTime()) == EvidenceType.SOFT) {
                double[] likelihoods = new double[context.getVariable().getStates().size()];
                origEvidence.getStates(context.getVariable(), likelihoods, context.getTime());
                flatEvidence.setStates(context.getVariable(), likelihoods, context.getTime());
            }
        }
        flatOptions.setCancellation(null);
    }
    public static void copyTableValues(Distribution from, Distribution to, Map<Variable,Variable> map) {
        int[] toMapping = mapContextIndices(from.getTable().getSortedVariables(), to.getTable().getSortedVariables(), map);
        VariableContext[] toContexts = new VariableContext[to.getTable().getSortedVariables().size()];
        for (int j = 0; j < toContexts.length; j++) {
            int fromIndex = toMapping[j];
            toContexts[j] = to.getTable().getSortedVariables().get(fromIndex);
        }
        TableIterator toIterator = new TableIterator(to.getTable(), Arrays.asList(toContexts));
        int[] fromMappingHead = null;
        int[] fromMappingTail = null;
        CLGaussian fromGaussian = from instanceof CLGaussian ? (CLGaussian)from : null;
        CLGaussian toGaussian = to instanceof CLGaussian ? (CLGaussian)to : null;
        if (fromGaussian != null) {
            fromMappingHead = mapContextIndices(fromGaussian.getSortedContinuousHead(), toGaussian.getSortedContinuousHead(), map);
            fromMappingTail = mapContextIndices(fromGaussian.getSortedContinuousTail(), toGaussian.getSortedContinuousTail(), map);
        }
        for (int i = 0; i < from.getTable().size(); i++) {
            toIterator.setValue(from.getTable().get(i));
            if (fromGaussian != null) {
                for (int j = 0; j < fromMappingHead.length; j++) {
                    int iIndex = fromMappingHead[j];
                    toGaussian.setMean(i, iIndex, fromGaussian.getMean(i, j));
                    for (int k = j; k < fromMappingHead.length; k++) {
                        int kIndex = fromMappingHead[k];
                        toGaussian.setCovariance(i, iIndex, kIndex, fromGaussian.getCovariance(i, j, k));
                    }
                    for (int k = 0; k < fromMappingTail.length; k++) {
                        int kIndex = fromMappingTail[k];
                        toGaussian.setWeight(i, iIndex, kIndex, fromGaussian.getWeight(i, j, k));
                    }
                }
            }
            toIterator.increment();
        }
    }
    private static int[] mapContextIndices(VariableContextCollection fromContexts, VariableContextCollection toContexts, Map<Variable,Variable> map) {
        if (fromContexts.size() != toContexts.size()) {
            throw new IllegalStateException();
        }
        int[] toMapping = new int[fromContexts.size()];
        for (int i = 0; i < fromContexts.size(); i++) {
            VariableContext fromContext = fromContexts.get(i);
            Variable toVariable = map.get(fromContext.getVariable());
            toMapping[i] = toContexts.indexOf(toVariable, fromContext.getTime());
        }
        return toMapping;
    }

    public static int countStateCombinations(Distribution distribution) {
        Table table = distribution.getTable();
        int count = table.size();
        if (count == 1) {
            return 1;
        } else {
            VariableContextCollection contexts = table.getSortedVariables();
            for (int i = 0; i < contexts.size(); i++) {
                VariableContext context = contexts.get(i);
                if (context.isHead()) {
                    count = count / context.getVariable().getStates().size();
                }
            }
            return count;
        }
    }

    public static void normalizeDistribution(Distribution distribution, Pair<Double,Double> positiveLikelihood) {
        double value = positiveLikelihood.first;
        double scale = positiveLikelihood.second;
        try {
            value = 1d;
            scale = 0d;
            Table table = distribution.getTable();
            int size = table.size();
            if (size == 1) {
                { double tmp=table.get(0); value = tmp; scale = Math.log(tmp); }
                table.set(0, 1d);
                return;
            }
            // Count the combinations of discrete variables to normalize to
            int count = countStateCombinations(distribution);
            double sum = table.sum();
            if (sum <= 0) {
                value = 1d;
                scale = 0d;
                return;
            }
            double t1 = count / sum;
            if (Math.abs(t1 - 1d) < 0.000001) {
                value = 1d ;
                scale = 0d;
                return;
            }
            if (Double.isInfinite(t1)) {
                value = 1d;
                scale = 0d;
                return;
            }
            if (isPositiveInfinity(sum)) {
                // Put the mass on the +Inf entries
                int infCount = 0;
                for (int i = 0; i < size; i++) {
                    if (isPositiveInfinity(table.get(i))) {
                        infCount += 1;
                    }
                }
                if (infCount > 0) {
                    value = Double.POSITIVE_INFINITY;
                    scale = Double.POSITIVE_INFINITY;
                    double t2 = (double)count / infCount;
                    for (int i = 0; i < size; i++) {
                        if (isPositiveInfinity(table.get(i))) {
                            table.set(i, t2);
                        } else {
                            table.set(i, 0d);
                        }
                    }
                    return;
                }
                value = 1d;
                scale = 0d;
                return;
            }
            double t3 = 1d / t1;
            double logT3 = Math.log(t3);
            if (Double.isInfinite(t3)) {
                value = 1d;
                scale = 0d;
                return;
            }
            if (Double.isInfinite(logT3)) {
                value = 1d;
                scale = 0d;
                return;
            }
            for (int i = 0; i < size; i++) {
                // elementwise check for float overflow
                if (Double.isInfinite(table.get(i) * t1)) {
                    value = 1d;
                    scale = 0d;
                    return;
                }
            }
            value = t3;
            scale = logT3;
            table.multiplyInPlace(t1);
        } finally {
            positiveLikelihood.first = value;
            positiveLikelihood.second = scale;
        }
    }
    static boolean isPositiveDefinite(CLGaussian distribution, int row) {
        return isPositiveDefiniteWithMargin(distribution, row, 0d);
    }
    static boolean isPositiveDefiniteWithMargin(CLGaussian distribution, int row, double margin) {
        if (margin < 0d) {
            throw new IllegalArgumentException();
        }
        int m = distribution.getSortedContinuousHead().size();
        double[][] lower = new double[m][];
        for (int i = 0; i < m; ++i) {
            lower[i] = new double[i + 1];
        }
        for (int i = 0; i < m; i++) {
            // Check all rows
            double[] row2 = lower[i];
            double sum = 0;
            for (int j = 0; j < i; j++) {
                double[] row1 = lower[j];
                double x = 0;
                for (int k = 0; k < j; k++) {
                    x += row1[k] * row2[k];
                }
                double value = (distribution.getCovariance(row, i, j) - x) / row1[j];
                row2[j] = value;
                sum += (value * value);
            }
            double variance = distribution.getVariance(row, i);
            double value = variance - sum;
            if (!(value > margin)) {
                return false;
            }
            value = Math.sqrt(value);
            row2[i] = value;
        }
        return true;
    }

    static boolean allChars(String text, DoubleLookup<Character, Boolean> condition)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (!condition.invoke(text.charAt(i)))
            {
                return false;
            }
        }

        return true;
    }

    static boolean isHexDigit(char ch)
    {
        return (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f');
    }

    static int hexDigitValue(char ch)
    {
        if (ch >= '0' && ch <= '9')
        {
            return ch - '0';
        }
        return ((ch & 0xDF) - 'A') + 10; // ignore case
    }

    static boolean isVarKeyword(Token token) {
        return token.getKind() == TokenKind.VAR_KEYWORD;
    }

    /**
     * Whether the character is a whitespace character.
     */
    public static boolean isJavaWhitespace(char ch)
    {
        switch (ch)
        {
            case ' ':      // 0x0020
            case '\t':     // 0x0009
            case '\u000B': // 0x000B
            case '\f':     // 0x000C
            case '\u00A0': // 0x00a0
            case '\uFEFF': // 0xfeff
            case '\u001A': // Control-Z 0x001a
                return true;
        }

        if (ch <= 0xFF)
        {
            return false;
        }

        return getCharCategory(ch) == CharCategory.SPACE_SEPARATOR;
    }

    /**
     * Whether character is a new line character.
     */
    public static boolean isNewLine(char ch)
    {
        return ch == '\r'   // U+000D Carriage Return
                || ch == '\n'    // U+000A Line Feed
                || ch == '\u0085'  // U+0085 Next Line (NEL)
                || ch == '\u2028'  // Line Separator
                || ch == '\u2029'; // Paragraph Separator
    }

    public static int sampleIndex(Table samplingLink, RandomNumberGenerator random) {
        double t = random.nextDouble();
        int index = 0;
        double sumLink = 0;
        int limit = samplingLink.size();
        for (int r = 0; r < limit; r++) {
            double link = samplingLink.get(r);

            sumLink += link;
            index = r;

            if (sumLink > t) {
                break;
            }
        }
        return index;
    }

    public static void validateQueryDistribution(Distribution distribution, Evidence evidence, QueryOptions options, boolean isLogLikelihoodQuery) {
        int contextCount = distribution.getSortedVariables().size();
        for (int i = 0; i < contextCount; i++) {
            VariableContext context = distribution.getSortedVariables().get(i);
            Variable variable = context.getVariable();
            if (variable.getNode() == null) {
                throw new IllegalStateException(String.format(
                        "Query variable [%s] does not belong to a node.",
                        variable.getName()));
            }
            if (variable.getNode().getNetwork() == null) {
                throw new IllegalStateException(String.format(
                        "Node [%s] does not belong to a network.",
                        variable.getNode().getName()));
            }

            // Check algorithm capabilities
            if (variable.getKind() == VariableKind.FUNCTION) {
                throw new UnsupportedOperationException("Distribution queries cannot contain functions.");
            }
            if (context.isTail()) {
                throw new UnsupportedOperationException("This algorithm does not support querying distributions with tail nodes/variables.");
            }
            if (options.getPropagation() == PropagationMethod.MAX && variable.getValueType() == VariableValueType.CONTINUOUS) {
                if (evidence.getEvidenceType(variable, context.getTime()) != EvidenceType.HARD) {
                    // Continuous variable without evidence
                    throw new UnsupportedOperationException("When max propagation is used (e.g. for Most Probable Explanation), querying continuous variables without evidence (or evidence that has been retracted), is not supported.");
                }
            }
        }
    }

}
