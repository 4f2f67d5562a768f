package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.CausalObservability;
import com.selreto.Distribution;
import com.selreto.ExpressionException;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.inference.DecisionAlgorithm;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QuerySamplingOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

class CausalUtils
{
    private Map<String, Object> values;

    private int kind;

    private CausalUtils parent;

    public static void validateTime(Node node, Integer time)
    {
        if (time != null)
        {
            if (node.getTemporalType() != TemporalType.TEMPORAL)
            {
                throw new IllegalArgumentException("Only temporal nodes/variables can have associated times.");
            }
        }
        else
        {
            if (node.getTemporalType() == TemporalType.TEMPORAL)
            {
                throw new IllegalArgumentException("Temporal nodes/variables must have associated times.");
            }
        }
    }

    public static void collectEvidenceNodes(Evidence evidence, List<CausalNode> interventions, List<CausalNode> observations)
    {
        if (evidence == null)
        {
            throw new NullPointerException("evidence");
        }

        interventions.clear();
        observations.clear();
        Variable[] vars = new Variable[evidence.size()];
        evidence.getVariables(vars);

        for (int k = 0; k < vars.length; k++)
        {
            Variable ve = vars[k];

            if (ve.getNode().getVariables().size() > 1)
            {
                throw new UnsupportedOperationException("Algorithm does not currently support multi-variable nodes.");
            }

            EvidenceTypes et = evidence.getEvidenceTypes(ve);

            switch (et.getEvidenceType())
            {
                case NONE:
                    break;
                case HARD:
                    addEvidenceNode(ve, null, et.getInterventionType(), interventions, observations);
                    break;
                case SOFT:
                    throw new UnsupportedOperationException("Algorithm does not currently support soft/virtual evidence.");
                case TEMPORAL:
                    Integer maxTime = evidence.getMaxTime(ve);

                    for (int time = 0; time <= maxTime; time++)
                    {
                        et = evidence.getEvidenceTypes(ve, time);

                        switch (et.getEvidenceType())
                        {
                            case NONE:
                                break;
                            case HARD:
                                addEvidenceNode(ve, time, et.getInterventionType(), interventions, observations);
                                break;
                            case SOFT:
                                throw new UnsupportedOperationException("Algorithm does not currently support soft/virtual evidence.");
                            case TEMPORAL:
                                throw new IllegalStateException(); // shouldn't happen
                            default:
                                throw new UnsupportedOperationException();
                        }
                    }

                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    private static void addEvidenceNode(Variable variable, Integer time, InterventionType interventionType, List<CausalNode> interventions, List<CausalNode> observations)
    {
        switch (interventionType)
        {
            case NONE:
                observations.add(new CausalNode(variable.getNode(), time));
                break;
            case DO:
                interventions.add(new CausalNode(variable.getNode(), time));
                break;
            case NOT_APPLICABLE:
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static List<CausalNode> getUnobservedNodes(Network network)
    {
        List<CausalNode> value = new ArrayList<CausalNode>();

        for (Node node : network.getNodes())
        {
            if (node.getCausalObservability() == CausalObservability.UNOBSERVED)
            {
                value.add(new CausalNode(node));
            }
        }

        return value;
    }

    public static List<CausalNode> getQueryCausalNodes(Distribution query, String algorithm)
    {
        if (query == null)
            throw new NullPointerException("query");

        List<CausalNode> value = new ArrayList<CausalNode>();

        Set<CausalNode> nodesAdded = new HashSet<CausalNode>();

        for (VariableContext variableContext : query.getSortedVariables())
        {
            if (variableContext.getHeadTail() == HeadTail.TAIL)
            {
                throw new UnsupportedOperationException("Tail query variables not supported.");
            }

            if (variableContext.getVariable().getNode().getVariables().size() > 1)
            {
                throw new UnsupportedOperationException("Multi-variable nodes not currently supported");
            }

            if (variableContext.getVariable().getNode().getTemporalType() != TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException(String.format("Algorithm [%s] does not currently support temporal nodes.", algorithm));
            }

            CausalNode cn = new CausalNode(variableContext.getVariable().getNode(), variableContext.getTime());

            if (!nodesAdded.contains(cn))
            {
                value.add(cn);
                nodesAdded.add(cn);
            }
        }

        return value;
    }

    static Distribution instantiateWithEvidence(Distribution distribution, Evidence evidence)
    {
        Double[] values = new Double[distribution.getSortedVariables().size()];
        boolean any = false;

        for (int k = 0; k < values.length; k++)
        {
            values[k] = evidence.get(distribution.getSortedVariables().get(k).getVariable());
            if (values[k] != null)
            {
                any = true;
            }
        }

        if (any)
        {
            return distribution.instantiate(values);
        }
        else
        {
            return distribution;
        }
    }

    public static Distribution createDistribution(List<VariableContext> variableContexts)
    {
        if (hasContinuousVariable(variableContexts))
        {
            return new CLGaussian(variableContexts);
        }
        else
        {
            return new Table(variableContexts);
        }
    }

    private static boolean hasContinuousVariable(List<VariableContext> variableContexts)
    {
        for (VariableContext variableContext : variableContexts)
        {
            if (variableContext.getVariable().getValueType() == VariableValueType.CONTINUOUS)
            {
                return true;
            }
        }
        return false;
    }

    public static VariableCounts countVariableTypes(List<CausalNode> causalNodes)
    {
        VariableCounts value = new VariableCounts();

        for (CausalNode causalNode : causalNodes)
        {
            for (Variable variable : causalNode.getNode().getVariables())
            {
                switch (variable.getValueType())
                {
                    case DISCRETE:
                        value.discreteCount++;
                        break;
                    case CONTINUOUS:
                        value.continuousCount++;
                        break;
                    case FUNCTION:
                        value.functionCount++;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }

        return value;
    }

    public static HashSet<CausalNode> toNodeSet(List<CausalNode> nodes)
    {
        HashSet<CausalNode> value = new HashSet<CausalNode>();

        if (nodes == null)
        {
            return value;
        }

        for (CausalNode n : nodes)
        {
            if (n.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not currently supported.");
            }
            value.add(n);
        }

        return value;
    }

    static List<Node> toNodes(List<CausalNode> nodes)
    {
        List<Node> value = new ArrayList<Node>();

        if (nodes == null)
        {
            return value;
        }

        for (CausalNode n : nodes)
        {
            if (n.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not supported.");
            }

            value.add(n.getNode());
        }

        return value;
    }

    static AdjustmentSet smallestAdjustmentSet(List<AdjustmentSet> adjustmentSets)
    {
        AdjustmentSet value = adjustmentSets.get(0);
        for (int i = 1; i < adjustmentSets.size(); i++)
        {
            AdjustmentSet other = adjustmentSets.get(i);
            if (other.getNodes().size() < value.getNodes().size())
            {
                value = other;
            }
        }
        return value;
    }

    static FrontDoorSet smallestFrontDoorSet(List<FrontDoorSet> frontDoorSets)
    {
        FrontDoorSet value = frontDoorSets.get(0);
        for (int i = 1; i < frontDoorSets.size(); i++)
        {
            FrontDoorSet other = frontDoorSets.get(i);
            if (other.getNodes().size() < value.getNodes().size())
            {
                value = other;
            }
        }
        return value;
    }

    static List<CausalNode> toCausalNodes(NodeSet nodes)
    {
        List<CausalNode> value = new ArrayList<CausalNode>();

        for (NodeSetItem nsi : nodes.getNodes())
        {
            value.add(new CausalNode(nsi.getNode(), nsi.getTime()));
        }

        return value;
    }

    public static List<CausalNode> getNeighbourhood(List<CausalNode> nodesXYZ, boolean includeCoParents)
    {
        HashSet<CausalNode> value = new HashSet<CausalNode>();

        for (CausalNode node : nodesXYZ)
        {
            if (node.getTime() != null)
            {
                throw new UnsupportedOperationException("Temporal nodes not currently supported.");
            }
            List<CausalNode> neighbours = getNodeNeighbours(node, includeCoParents);

            for (CausalNode neighbour : neighbours)
            {
                value.add(neighbour);
            }
        }

        return toCausalNodeList(value);
    }

    private static List<CausalNode> toCausalNodeList(HashSet<CausalNode> nodes)
    {
        List<CausalNode> value = new ArrayList<CausalNode>();

        for (CausalNode n : nodes)
        {
            value.add(n);
        }

        return value;
    }

    private static List<Node> toNodeList(HashSet<Node> nodes)
    {
        List<Node> value = new ArrayList<Node>();

        for (Node n : nodes)
        {
            value.add(n);
        }

        return value;
    }

    static void copyQueryOptions(QueryOptions from, QueryOptions to)
    {
        copyOptions(from, to, true);
    }

    static List<CausalNode> excludeCausalNodes(List<CausalNode> from, List<CausalNode> excludes)
    {
        Set<CausalNode> set = new HashSet<CausalNode>();

        for (CausalNode e : excludes)
        {
            set.add(e);
        }

        List<CausalNode> value = new ArrayList<CausalNode>();

        for (CausalNode n : from)
        {
            if (set.add(n))
            {
                value.add(n);
            }
        }

        return value;
    }

    static List<Node> excludeNodes(List<Node> from, List<Node> excludes)
    {
        Set<Node> set = new HashSet<Node>();

        for (Node e : excludes)
        {
            set.add(e);
        }

        List<Node> value = new ArrayList<Node>();

        for (Node n : from)
        {
            if (set.add(n))
            {
                value.add(n);
            }
        }

        return value;
    }

    static List<Node> collectReachableNodes(List<Node> sourceNodes, List<Node> blockedNodes, boolean includeCoParents)
    {
        Set<Node> visited = new HashSet<Node>();

        if (blockedNodes != null)
        {
            for (Node n : blockedNodes)
            {
                visited.add(n);
            }
        }

        Queue<Node> toVisit = new LinkedList<Node>();
        List<Node> result = new ArrayList<Node>();

        for (Node n : sourceNodes)
        {
            visited.add(n);
            result.add(n);
            toVisit.add(n);
        }

        while (toVisit.size() > 0)
        {
            Node n = toVisit.remove();

            List<Node> neighbours = getNeighbourNodes(n, includeCoParents);

            for (Node neighbour : neighbours)
            {
                if (visited.contains(neighbour) == false)
                {
                    visited.add(neighbour);
                    toVisit.add(neighbour);
                    result.add(neighbour);
                }
            }
        }

        return result;
    }

    private static List<CausalNode> getNodeNeighbours(CausalNode node, boolean includeCoParents)
    {
        if (node.getTime() != null)
        {
            throw new UnsupportedOperationException("Temporal nodes not currently supported.");
        }

        HashSet<CausalNode> value = new HashSet<CausalNode>();

        for (Link linkIn : node.getNode().getLinksIn())
        {
            value.add(new CausalNode(linkIn.getFrom()));
        }

        for (Link linkOut : node.getNode().getLinksOut())
        {
            value.add(new CausalNode(linkOut.getTo()));

            if (includeCoParents)
            {
                for (Link linkIn2 : linkOut.getTo().getLinksIn())
                {
                    if (linkIn2.getFrom() != node.getNode())
                    {
                        value.add(new CausalNode(linkIn2.getFrom()));
                    }
                }
            }
        }

        return toCausalNodeList(value);
    }

    static List<Node> getNeighbourNodes(Node node, boolean includeCoParents)
    {
        HashSet<Node> value = new HashSet<Node>();

        for (Link linkIn : node.getLinksIn())
        {
            value.add(linkIn.getFrom());
        }

        for (Link linkOut : node.getLinksOut())
        {
            value.add(linkOut.getTo());

            if (includeCoParents)
            {
                for (Link linkIn2 : linkOut.getTo().getLinksIn())
                {
                    if (linkIn2.getFrom() != node)
                    {
                        value.add(linkIn2.getFrom());
                    }
                }
            }
        }

        return toNodeList(value);
    }

    static List<CausalNode> concatCausalNodes(List<CausalNode> left, List<CausalNode> right)
    {
        List<CausalNode> value = new ArrayList<CausalNode>();

        for (CausalNode n : left)
        {
            value.add(n);
        }

        for (CausalNode n : right)
        {
            value.add(n);
        }

        return value;
    }

    static List<Node> concatNodes(List<Node> left, List<Node> right)
    {
        List<Node> value = new ArrayList<Node>();

        for (Node n : left)
        {
            value.add(n);
        }

        for (Node n : right)
        {
            value.add(n);
        }

        return value;
    }

    public static List<CausalNode> getDescendants(List<CausalNode> sourceNodes)
    {
        Queue<CausalNode> toVisit = new LinkedList<CausalNode>();
        Set<CausalNode> visited = new HashSet<CausalNode>();
        List<CausalNode> result = new ArrayList<CausalNode>();

        for (CausalNode source : sourceNodes)
        {
            toVisit.add(source);
        }

        while (toVisit.size() > 0)
        {
            CausalNode n = toVisit.remove();
            if (n.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not supported.");
            }

            if (visited.contains(n) == false)
            {
                visited.add(n);
                result.add(n);

                for (Link linkOut : n.getNode().getLinksOut())
                {
                    Node target = linkOut.getTo();
                    toVisit.add(new CausalNode(target));
                }
            }
        }

        return result;
    }

    public static List<CausalNode> getAncestors(List<CausalNode> sourceNodes)
    {
        Queue<CausalNode> toVisit = new LinkedList<CausalNode>();
        Set<CausalNode> visited = new HashSet<CausalNode>();
        List<CausalNode> result = new ArrayList<CausalNode>();

        for (CausalNode source : sourceNodes)
        {
            toVisit.add(source);
        }

        while (toVisit.size() > 0)
        {
            CausalNode n = toVisit.remove();
            if (n.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not supported.");
            }

            if (visited.contains(n) == false)
            {
                visited.add(n);
                result.add(n);

                for (Link linkIn : n.getNode().getLinksIn())
                {
                    Node parent = linkIn.getFrom();
                    toVisit.add(new CausalNode(parent));
                }
            }
        }

        return result;
    }

    public CausalUtils(String localName, int kind, CausalUtils parent)
    {
        this.values = new HashMap<String, Object>();
        this.kind = kind;
        this.parent = parent;
    }


    public Object getValue(String key, boolean tail)
    {
        CausalUtils ec = this;

        while (ec != null)
        {
            if (ec.values.containsKey(key))
            {
                return ec.values.get(key);
            }

            ec = ec.getParent();
        }

        throw new IllegalStateException(String.format("Call stack does not contain a value for key [%s].  Have you assigned a value to [%s]?", key, key));
    }

    public void defineValue(String key, Object value)
    {
        values.put(key, value);
    }

    public void assignValue(String key, Object value)
    {
        CausalUtils ec = this;

        while (ec != null)
        {
            if (ec.values.containsKey(key))
            {
                ec.values.put(key, value);
                return;
            }

            ec = ec.getParent();
        }

        throw new IllegalStateException(String.format("Call stack does not contain a value for key [%s].  Have you defined a variable named [%s]?", key, key));
    }

    public int getKind()
    {
        return kind;
    }

    public CausalUtils getParent()
    {
        return parent;
    }

    public static List<CausalNode> getReachableBetween(List<CausalNode> sourceNodes, List<CausalNode> destNodes)
    {
        Queue<CausalNode> q = new LinkedList<CausalNode>();
        List<CausalNode> result = new ArrayList<CausalNode>();
        Set<CausalNode> visited = new HashSet<CausalNode>();

        Set<CausalNode> sourceSet = CausalUtils.toNodeSet(sourceNodes);
        Set<CausalNode> destSet = CausalUtils.toNodeSet(destNodes);

        if (destSet.size() != destNodes.size())
        {
            throw new IllegalArgumentException("Duplicate node found in destY");
        }

        for (CausalNode dn : destNodes)
        {
            if (dn.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not supported.");
            }

            if (sourceSet.contains(dn))
            {
                throw new IllegalArgumentException("sourceX cannot contain any nodes from destY");
            }

            q.add(dn);
        }

        while (q.size() > 0)
        {
            CausalNode n = q.remove();
            if (n.getTime() != null)
            {
                throw new UnsupportedOperationException("Time not supported.");
            }

            if (visited.contains(n) == false)
            {
                result.add(n);
                visited.add(n);

                if (sourceSet.contains(n) == false)
                {
                    for (Link left : n.getNode().getLinksIn())
                    {
                        Node parent = left.getFrom();
                        q.add(new CausalNode(parent));
                    }
                }
            }
        }

        List<CausalNode> descendants = CausalUtils.getDescendants(sourceNodes);
        List<CausalNode> value = new ArrayList<CausalNode>();

        for (CausalNode cn : descendants)
        {
            if (visited.contains(cn))
            {
                value.add(cn);
            }
        }

        return value;
    }

    static CharCategory getCharCategory(char ch)
    {
        switch (Character.getType(ch))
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

    public static Object coerceNumeric(Object lhs, Object rhs)
    {
        if (lhs == null)
        {
            return lhs;
        }
        else if (lhs instanceof Integer && rhs instanceof Double)
        {
            lhs = (double) ((int) lhs);
        }
        else if (lhs instanceof Integer && rhs instanceof Float)
        {
            lhs = (float) ((int) lhs);
        }
        else if (lhs instanceof Float && rhs instanceof Double)
        {
            lhs = (double) ((float) lhs);
        }
        return lhs;
    }

    public static boolean valuesEqual(Object lhs, Object rhs)
    {
        lhs = coerceNumeric(lhs, rhs);
        rhs = coerceNumeric(rhs, lhs);

        if (lhs instanceof Integer && rhs instanceof Integer)
        {
            return (int) lhs == (int) rhs;
        }
        else if (lhs instanceof Double && rhs instanceof Double)
        {
            return (double) lhs == (double) rhs;
        }
        else if (lhs instanceof Float && rhs instanceof Float)
        {
            return (float) lhs == (float) rhs;
        }
        else if (lhs instanceof String && rhs instanceof String)
        {
            if ((String) lhs == null)
            {
                return (String) rhs == null;
            }
            else
            {
                return ((String) lhs).equals((String) rhs);
            }
        }
        else if (lhs instanceof Boolean && rhs instanceof Boolean)
        {
            return (boolean) lhs == (boolean) rhs;
        }
        else
        {
            throw new ExpressionException(String.format("Comparison of types [%s] and [%s] not supported.", typeName(lhs), typeName(rhs)));
        }
    }

    private static String typeName(Object lhs)
    {
        if (lhs == null)
            return "null";
        else
            return lhs.getClass().getName();
    }

    public static void marginalizeAndCopy(QueryDistribution from, Distribution scratch, QueryDistribution to)
    {
        scratch.marginalize(from.getDistribution());
        Distribution divided = from.getDistribution().divide(scratch);

        divided.getTable().copyTo(to.getDistribution().getTable());

        CLGaussian dividedG = divided instanceof CLGaussian ? (CLGaussian) divided : null;
        if (dividedG != null)
        {
            CLGaussian toG = (CLGaussian) to.getDistribution();
            for (int i = 0; i < dividedG.getTable().size(); i++)
            {
                for (int j = 0; j < dividedG.getSortedContinuousHead().size(); j++)
                {
                    toG.setMean(i, j, dividedG.getMean(i, j));
                    for (int k = j; k < dividedG.getSortedContinuousHead().size(); k++)
                    {
                        toG.setCovariance(i, j, k, dividedG.getCovariance(i, j, k));
                    }

                    for (int k = 0; k < dividedG.getSortedContinuousTail().size(); k++)
                    {
                        toG.setWeight(i, j, k, dividedG.getWeight(i, j, k));
                    }
                }
            }
        }

        copyQueryResults(from, to);
    }

    public static String describeDistribution(Distribution distribution, boolean hasTailVariables)
    {
        return formatVariables(distribution.getSortedVariables(), false);
    }

    public static String formatVariables(List<VariableContext> variableContexts,
                                boolean showTailSymbolIfNotPresent)
    {
        StringBuilder vb = new StringBuilder();

        int headCount = appendVariables(vb, variableContexts, HeadTail.HEAD);
        if (headCount == 0)
        {
            vb.append(" -");
        }

        int tailCount = variableContexts.size() - headCount;

        if (showTailSymbolIfNotPresent || tailCount > 0)
        {
            vb.append(" | ");

            appendVariables(vb, variableContexts, HeadTail.TAIL);

            if (tailCount == 0)
            {
                vb.append("- ");
            }
        }

        return vb.toString();
    }

    private static int appendVariables(StringBuilder vb, List<VariableContext> variableContexts, HeadTail headTail)
    {
        boolean first = true;
        int count = 0;

        for (int i = 0; i < variableContexts.size(); i++)
        {
            VariableContext vc = variableContexts.get(i);

            if (vc.getHeadTail() == headTail)
            {
                if (first)
                    first = false;
                else
                    vb.append(", ");

                Variable v = vc.getVariable();
                Integer time = vc.getTime();

                StringBuilder sb = vb;
                if (v.getValueType() == VariableValueType.CONTINUOUS)
                    sb.append("(");
                sb.append(v.getName());
                if (v.getValueType() == VariableValueType.CONTINUOUS)
                    sb.append(")");
                if (time != null)
                {
                    sb.append("[");
                    sb.append(time);
                    sb.append("]");
                }
                count++;
            }
        }

        return count;
    }

    public static void addVariableProxies(Network network, List<ExpressionSyntax> statements)
    {
        for (Variable variable : network.getVariables())
        {
            if (!isNullOrEmpty(variable.getExpressionAlias()))
            {
                ExpressionSyntax statement = createProxyAssignment("VariableProxy", variable.getExpressionAlias());
                statements.add(statement);
            }
        }
    }

    public static void putVariableProxies(Network network, ExpressionFactory expressionFactory, PairDoubleLookup lookup)
    {
        for (Variable variable : network.getVariables())
        {
            if (!isNullOrEmpty(variable.getExpressionAlias()))
            {
                lookup.put(variable.getExpressionAlias(), expressionFactory.getVariableProxy(variable));
            }
        }
    }

    public static List<LocalSymbol> buildProxyTypes()
    {
        List<LocalSymbol> value = new ArrayList<LocalSymbol>();

        ProxyEntry proxyEntry = ProxyRegistry.randomType;
        value.add(new NamedProxyType(proxyEntry.getName(), proxyEntry.getType()));
        value.add(new NamedProxyType(proxyEntry.getType().getSimpleName(), proxyEntry.getType()));

        proxyEntry = ProxyRegistry.assertType;
        value.add(new NamedProxyType(proxyEntry.getName(), proxyEntry.getType()));
        value.add(new NamedProxyType(proxyEntry.getType().getSimpleName(), proxyEntry.getType()));

        proxyEntry = ProxyRegistry.mathType;
        value.add(new NamedProxyType(proxyEntry.getName(), proxyEntry.getType()));
        value.add(new NamedProxyType(proxyEntry.getType().getSimpleName(), proxyEntry.getType()));

        List<LocalSymbol> bayes = new ArrayList<LocalSymbol>();

        // the Stats namespace is nested inside the Bayes namespace
        List<LocalSymbol> stats = new ArrayList<LocalSymbol>();
        addProxyClasses(stats);
        bayes.add(new NamespaceSymbol("Stats", stats));

        value.add(new NamespaceSymbol("Bayes", bayes));

        addProxyClasses(value);

        value.add(new NamedProxyType("VariableProxy", VariableProxy.class));
        value.add(new NamedProxyType("StateProxy", StateProxy.class));
        value.add(new NamedProxyType("StatesProxy", StatesProxy.class));
        value.add(new NamedProxyType("IntervalProxy", IntervalProxy.class));
        value.add(new NamedProxyType("NodeProxy", NodeProxy.class));
        value.add(new NamedProxyType("NodeVariablesProxy", NodeVariablesProxy.class));
        value.add(new NamedProxyType("LinkProxy", LinkProxy.class));
        value.add(new NamedProxyType("NodeLinksProxy", NodeLinksProxy.class));

        return value;
    }

    private static void addProxyClasses(List<LocalSymbol> values)
    {
        for (ProxyEntry pe : ProxyRegistry.distributionTypes)
        {
            values.add(new NamedProxyType(pe.getName(), pe.getType()));
        }
    }

    public static ExpressionSyntax createProxyAssignment(String proxyTypeName, String variableName)
    {
        // builds the equivalent of: proxyTypeName variableName = null
        return ExpressionFactory.variableDeclaration(ExpressionFactory.identifierName(Token.ofIdentifier(proxyTypeName)),
                new NodeList<SyntaxNode>(new NodeChain<>(ExpressionFactory.variableDeclarator(Token.ofIdentifier(variableName), null,
                        ExpressionFactory.equalsValueClause(Token.forKind(CausalExpressionContext.EQUALS_TOKEN),
                                ExpressionFactory.literalExpression(CausalExpressionContext.NULL_LITERAL_EXPRESSION, Token.forKind(CausalExpressionContext.NULL_KEYWORD)))))));
    }

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean isPositiveInfinity(double d)
    {
        return Double.POSITIVE_INFINITY == d;
    }

    public static boolean isNegativeInfinity(double d)
    {
        return Double.NEGATIVE_INFINITY == d;
    }

    CausalUtils()
    {
    }

    static void enumerateSubsets(List<Node> remainingNodes, List<Node> x, List<Node> z, List<Node> y, List<Node> otherX, List<Node> otherY, boolean treatUndirectedLinksAsBidirectional, Integer max, List<FrontDoorNodeGroup> frontDoorNodeGroups)
    {
        if (max != null && frontDoorNodeGroups.size() >= max)
        {
            return;
        }

        List<Node> removedNodes = collectNodesExcluding(remainingNodes, otherX, otherY, treatUndirectedLinksAsBidirectional);

        List<Node> reachableY = collectReachableNodes(y, concatNodes(removedNodes, otherX), treatUndirectedLinksAsBidirectional);

        List<Node> g = collectNodesExcluding(reachableY, otherX, otherY, treatUndirectedLinksAsBidirectional);

        List<Node> reachableZ = collectReachableNodes(z, concatNodes(g, otherX), treatUndirectedLinksAsBidirectional);

        HashSet<Node> xSet = new HashSet<Node>();

        for (Node a : x)
        {
            xSet.add(a);
        }

        boolean add = true;

        for (Node a : reachableZ)
        {
            if (xSet.remove(a))
            {
                // a is shared between reachableZ and x, don't 'add' this set
                add = false;
            }
        }

        if (add)
        {
            List<Node> candidateZ = collectNodesExcluding(reachableZ, otherX, otherY, treatUndirectedLinksAsBidirectional);

            List<Node> remaining = excludeNodes(candidateZ, x);

            if (remaining.size() > 0)
            {
                Node candidate = remaining.get(0);

                reachableZ.add(candidate);
                enumerateSubsets(reachableZ, x, z, y, otherX, otherY, treatUndirectedLinksAsBidirectional, max, frontDoorNodeGroups);
                reachableZ.remove(reachableZ.size() - 1);


                x.add(candidate);
                enumerateSubsets(reachableZ, x, z, y, otherX, otherY, treatUndirectedLinksAsBidirectional, max, frontDoorNodeGroups);
                x.remove(x.size() - 1);

                return;
            }

            // is a front door set

            frontDoorNodeGroups.add(new FrontDoorNodeGroup(concatNodes(g, otherX)));
        }
    }

    private static List<Node> collectNodesExcluding(List<Node> sourceNodes, List<Node> xz, List<Node> y, boolean treatUndirectedLinksAsBidirectional)
    {
        Set<Node> set = new HashSet<Node>();
        for (Node n : concatNodes(sourceNodes, xz))
        {
            set.add(n);
        }

        List<Node> value = new ArrayList<Node>();

        Queue<Node> toVisit = new LinkedList<Node>(sourceNodes);
        while (toVisit.size() > 0)
        {
            Node n = toVisit.remove();

            List<Node> neighbours = getNeighbourNodes(n, treatUndirectedLinksAsBidirectional);

            for (Node neighbour : neighbours)
            {
                if (set.contains(neighbour) == false)
                {
                    set.add(neighbour);

                    if (y.contains(neighbour))
                    {
                        // nodes in y are traversed but not collected

                        toVisit.add(neighbour);
                    }
                    else
                    {
                        value.add(neighbour);
                    }
                }
            }
        }

        return value;
    }

    public static void applyNoisyType(Distribution distribution, NoisyType noisyType)
    {
        boolean noTailVariables = true;
        for (VariableContext vc : distribution.getSortedVariables())
        {
            if (vc.isTail())
            {
                noTailVariables = false;
                break;
            }
        }

        if (noTailVariables)
        {
            return;
        }

        CLGaussian g = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

        if (g != null)
        {
            if (distribution.getTable().size() != 1)
            {
                throw new UnsupportedOperationException();
            }

            if (distribution.getTable().get(0) != 1.0)
            {
                throw new IllegalStateException();
            }

            if (g.getSortedContinuousHead().size() != 1)
            {
                throw new IllegalStateException();
            }

            g.setMean(0, 0, 0.0);
            g.setVariance(0, 0, 0.0);
            for (int j = 0; j < g.getSortedContinuousTail().size(); j++)
            {
                g.setWeight(0, 0, j, 1.0);
            }
        }
        else
        {
            TableIteratorHolder<TableIterator, int[], List<VariableContext>> holder = new TableIteratorHolder<TableIterator, int[], List<VariableContext>>(null, null, null);

            prepareTableIterator(distribution.getTable(), holder);

            TableIterator ti = holder.iterator;
            int[] states = holder.states;
            List<VariableContext> headVariables = holder.contexts;

            int headStatesCount = 1;
            for (int j = 0; j < headVariables.size(); j++)
            {
                headStatesCount *= headVariables.get(j).getVariable().getStates().size();
            }

            int statesCount = distribution.getTable().size() / headStatesCount;

            for (int n = 0; n < statesCount; n++)
            {
                ti.getStates(states);

                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (int j = 0; j < states.length - headVariables.size(); j++)
                {
                    min = Math.min(states[j], min);
                    max = Math.max(states[j], max);
                }

                for (int j = 0; j < headStatesCount; j++)
                {
                    if (noisyType == NoisyType.NOISY_OR_MAX)
                    {
                        // set max to 1
                        ti.setValue(max == j ? 1.0 : 0.0);
                        ti.increment();
                    }
                    else if (noisyType == NoisyType.NONE)
                    {
                        throw new IllegalArgumentException("Noisy type cannot be none");
                    }
                    else
                    {
                        throw new IllegalArgumentException(String.format("Noisy type [%s] not recognized", noisyType));
                    }
                }
            }
        }
    }

    private static void prepareTableIterator(Table table, TableIteratorHolder<TableIterator, int[], List<VariableContext>> holder)
    {
        TableIterator iterator = holder.iterator;
        int[] states = holder.states;
        List<VariableContext> headVariables = holder.contexts;

        try
        {
            List<VariableContext> sortedVariables = new ArrayList<VariableContext>(table.getSortedVariables().size());

            headVariables = new ArrayList<VariableContext>();

            for (int i = 0; i < table.getSortedVariables().size(); i++)
            {
                VariableContext vc = table.getSortedVariables().get(i);
                if (vc.getHeadTail() == HeadTail.HEAD)
                {
                    headVariables.add(vc);
                }
                else
                {
                    sortedVariables.add(vc);
                }
            }

            sortedVariables.addAll(headVariables);

            iterator = new TableIterator(table, sortedVariables);

            states = new int[table.getSortedVariables().size()];
        }
        finally
        {
            holder.iterator = iterator;
            holder.states = states;
            holder.contexts = headVariables;
        }
    }

    public static Map<String, Node> splitNodeByParent(Node node, Network network, List<Node> removedNodes, NameGenerator generator)
    {
        Map<String, Node> value = new HashMap<String, Node>();

        for (Link linkIn : node.getLinksIn())
        {
            Map<Variable, Variable> map = new HashMap<Variable, Variable>();

            Node from = linkIn.getFrom();

            Node copy = node.copy();
            copy.getDistributionOptions().setNoisyType(NoisyType.NONE);
            copy.setName(from.getName() + " - " + node.getName() + "_" + generator.next());

            for (int i = 0; i < copy.getVariables().size(); i++)
            {
                Variable variable = copy.getVariables().get(i);
                variable.setName(from.getName() + " - " + variable.getName() + "_" + generator.next());
                variable.setExpressionAlias(null);

                map.put(variable, node.getVariables().get(i));
            }

            network.getNodes().add(copy);
            network.getLinks().add(new Link(from, copy));
            copy.newDistribution(); // default

            NodeDistributionKey key;

            if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE)
            {
                key = new NodeDistributionKey();
            }
            else
            {
                key = new NodeDistributionKey(0, from);
            }

            Distribution oldDistribution = node.getDistributions().get(key);

            if (oldDistribution != null)
            {
                Distribution newDistribution = copy.newDistribution();

                List<Variable> variablesInDistribution = new ArrayList<Variable>();

                for (int i = 0; i < newDistribution.getTable().getSortedVariables().size(); i++)
                {
                    Variable variable = newDistribution.getSortedVariables().get(i).getVariable();

                    Variable oldVariable = map.get(variable);

                    if (oldVariable != null)
                    {
                        variablesInDistribution.add(oldVariable);
                    }
                    else
                    {
                        variablesInDistribution.add(variable);
                    }
                }

                TableIterator iterator = new TableIterator(oldDistribution.getTable(), variablesInDistribution, null);

                CLGaussian oldTable = oldDistribution instanceof CLGaussian ? (CLGaussian) oldDistribution : null;
                CLGaussian newTable = newDistribution instanceof CLGaussian ? (CLGaussian) newDistribution : null;

                for (int i = 0; i < newDistribution.getTable().size(); i++)
                {
                    newDistribution.getTable().set(i, iterator.getValue());

                    if (newTable != null)
                    {
                        if (oldTable.getMean(i, 0) != 0.0)
                        {
                            throw new UnsupportedOperationException(String.format("Non zero mean on leaf utility not supported by the [%s] algorithm", DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT));
                        }

                        if (oldTable.getVariance(i, 0) != 0.0)
                        {
                            throw new UnsupportedOperationException(String.format("Non zero variance on leaf utility not supported by the [%s] algorithm", DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT));
                        }

                        if (node.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException("Expected only 1 variable in leaf utility");
                        }

                        if (from.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException(String.format("Multi-variable nodes not supported as parents of leaf utility nodes with the [%s] algorithm", DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT));
                        }

                        int idx = oldTable.getSortedContinuousTail().indexOf(from.getVariables().get(0));

                        newTable.setWeight(i, 0, 0, oldTable.getWeight(i, 0, idx));
                    }

                    iterator.increment();
                }

                copy.setDistribution(newDistribution);
            }

            removedNodes.add(copy);
            value.put(from.getName(), copy);
        }

        return value;
    }

    public static void adjustZeroProbabilityGaussians(List<QueryDistribution> queryDistributions)
    {
        for (QueryDistribution qd : queryDistributions)
        {
            if (qd.getIsEnabled() == false)
                continue;

            CLGaussian g = qd.getDistribution() instanceof CLGaussian ? (CLGaussian) qd.getDistribution() : null;
            if (g != null)
            {
                if (g.getSortedContinuousTail().size() > 0)
                {
                    throw new UnsupportedOperationException("AdjustZeroProbabilityGaussians does not support Gaussians with tails.");
                }

                for (int r = 0; r < g.getTable().size(); r++)
                {
                    if (g.getTable().get(r) == 0.0)
                    {
                        for (int i = 0; i < g.getSortedContinuousHead().size(); i++)
                        {
                            g.setMean(r, i, Double.NaN);
                            g.setVariance(r, i, Double.NaN);
                            for (int j = i + 1; j < g.getSortedContinuousHead().size(); j++)
                            {
                                g.setCovariance(r, i, j, Double.NaN);
                            }
                        }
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

    private static void copyOptions(QueryOptions from, QueryOptions to, boolean setQueryEvidenceModeAndTerminalTime)
    {
        to.setCancellation(from.getCancellation());
        to.setLogLikelihood(from.getLogLikelihood());
        to.setConflict(from.getConflict());
        to.setPropagation(from.getPropagation());
        to.setQueryEvidenceMode(from.getQueryEvidenceMode());
        to.setTerminalTime(from.getTerminalTime());
        to.setDecisionAlgorithm(from.getDecisionAlgorithm());
        to.setCausalEffectKind(from.getCausalEffectKind());
        to.setInconsistentEvidenceMode(from.getInconsistentEvidenceMode());
        to.setCausalInferenceFactory(from.getCausalInferenceFactory());

        if (from instanceof QuerySamplingOptions && to instanceof QuerySamplingOptions)
        {
            QuerySamplingOptions qsFrom = (QuerySamplingOptions) from;
            QuerySamplingOptions qsTo = (QuerySamplingOptions) to;

            qsTo.setSampleCount(qsFrom.getSampleCount());
        }
    }


    public static void copyDistributionValues(Distribution from, Distribution to, Map<Variable, Variable> map)
    {
        int[] indexMap = mapVariableIndices(from.getTable().getSortedVariables(), to.getTable().getSortedVariables(), map);

        VariableContext[] sorted2 = new VariableContext[to.getTable().getSortedVariables().size()];
        for (int i = 0; i < sorted2.length; i++)
        {
            sorted2[i] = to.getTable().getSortedVariables().get(indexMap[i]);
        }

        TableIterator iter2 = new TableIterator(to.getTable(), Arrays.asList(sorted2));

        int[] indexes1 = null;
        int[] indexes2 = null;

        CLGaussian g1 = from instanceof CLGaussian ? (CLGaussian) from : null;
        CLGaussian g2 = to instanceof CLGaussian ? (CLGaussian) to : null;

        if (g1 != null)
        {
            indexes1 = mapVariableIndices(g1.getSortedContinuousHead(), g2.getSortedContinuousHead(), map);
            indexes2 = mapVariableIndices(g1.getSortedContinuousTail(), g2.getSortedContinuousTail(), map);
        }

        for (int i = 0; i < from.getTable().size(); i++)
        {
            iter2.setValue(from.getTable().get(i));

            if (g1 != null)
            {
                for (int j = 0; j < indexes1.length; j++)
                {
                    int headIndex = indexes1[j];
                    g2.setMean(i, headIndex, g1.getMean(i, j));
                    for (int k = j; k < indexes1.length; k++)
                    {
                        g2.setCovariance(i, headIndex, indexes1[k], g1.getCovariance(i, j, k));
                    }

                    for (int k = 0; k < indexes2.length; k++)
                    {
                        g2.setWeight(i, headIndex, indexes2[k], g1.getWeight(i, j, k));
                    }
                }
            }

            iter2.increment();
        }
    }

    private static int[] mapVariableIndices(VariableContextCollection from, VariableContextCollection to, Map<Variable, Variable> map)
    {
        if (from.size() != to.size())
        {
            throw new IllegalStateException();
        }

        int[] value = new int[from.size()];

        for (int i = 0; i < from.size(); i++)
        {
            VariableContext vc = from.get(i);

            Variable variable2 = map.get(vc.getVariable());

            value[i] = to.indexOf(variable2, vc.getTime());
        }

        return value;
    }

    static boolean allCharsMatch(String s, CharPredicate<Character, Boolean> predicate)
    {
        for (int i = 0; i < s.length(); i++)
        {
            if (!predicate.invoke(s.charAt(i)))
                return false;
        }
        return true;
    }

    static boolean isHexDigit(char ch) {
        return (('0' <= ch && ch <= '9') ||
                ('A' <= ch && ch <= 'F') ||
                ('a' <= ch && ch <= 'f'));
    }

    static int hexDigitValue(char ch) {
        if ('0' <= ch && ch <= '9')
            return ch - 48;
        else
            return (ch & 0xDF) - 65 + 10;
    }

    static boolean isVarKeyword(Token token) {
        return token.getTokenType() == CausalExpressionContext.VAR_KEYWORD;
    }

    public static boolean isJavaWhitespace(char ch)
    {
        // characters above Latin-1 count only when they are space separators
        return ch == ' ' || ch == '\t' || ch == '\u000b' || ch == '\f' || ch == '\u00a0' || ch == '\ufeff' || ch == '\u001a'
                || (ch > '\u00ff' && getCharCategory(ch) == CharCategory.SPACE_SEPARATOR);
    }

    public static boolean isLineBreak(char ch)
    {
        return ch == '\r' || ch == '\n' || ch == '\u0085' || ch == '\u2028' || ch == '\u2029';
    }

}
