package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Junction-tree propagation over the cliques of an elimination run. While Triangulator reports its
 * steps, each step's potential (the product of its input factors and of the messages of the earlier
 * steps it consumes) is kept, and its message to the step that will consume it is computed and
 * normalized (collect). {@link #finish()} then passes the distributions back down from each root
 * (distribute), so that every clique's distribution is proportional to the joint (sum propagation)
 * or max-marginal (max propagation) of its variables with the evidence.
 */
final class TreePropagator implements EliminationCallback
{

    /**
     * A step of the elimination run: a clique of the tree.
     */
    private static final class Clique
    {
        Distribution potential;
        /**
         * The normalized message to the parent; null at a root.
         */
        Distribution message;
        /**
         * The step that consumed the message, or -1.
         */
        int parent = -1;
    }

    private final Network network;
    private final DoubleLookup<Integer, Distribution> factors;
    private final DoubleLookup<Integer, NodeVariablePair> vertices;
    private final Evidence evidence;
    private final Decision[] decisions;
    private final AbsorbedDistributionCache cache;
    private final Map<Integer, Integer> indexMap;
    private final PropagationMethod method;
    private final List<Clique> cliques = new ArrayList<>();
    private final List<Distribution> unconsumed = new ArrayList<>();
    private double logLikelihood;

    /**
     * @param network The network queried.
     * @param factors The input factors, by the index Triangulator reports them with.
     * @param vertices The node and time of each vertex of the elimination graph.
     * @param evidence The evidence, whose continuous values are instantiated into the potentials.
     * @param decisions The vertices' elimination status; a DELAYED vertex turns YES once its
     *                  evidence is instantiated.
     * @param cache The evidence-absorbed node distributions, read for the variables of
     *              multi-variable nodes.
     * @param indexMap Maps a node index at a time to its vertex.
     * @param method Sum or max propagation.
     */
    TreePropagator(Network network, DoubleLookup<Integer, Distribution> factors,
                   DoubleLookup<Integer, NodeVariablePair> vertices, Evidence evidence, Decision[] decisions,
                   AbsorbedDistributionCache cache, Map<Integer, Integer> indexMap, PropagationMethod method)
    {
        this.network = network;
        this.factors = factors;
        this.vertices = vertices;
        this.evidence = evidence;
        this.decisions = decisions;
        this.cache = cache;
        this.indexMap = indexMap;
        this.method = method;
    }

    /**
     * The sum of the logs of the message normalizers and of the densities of the instantiated
     * continuous evidence. The roots' potentials are not included.
     */
    double logLikelihood()
    {
        return logLikelihood;
    }

    /**
     * Collects one step. A step that eliminates variables and keeps no neighbour is a root: it
     * sends no message and its potential stays unnormalized.
     */
    @Override
    public final void onStep(SearchState searchState, boolean eliminated, Callback<Integer> delayed)
    {
        int level = cliques.size();
        List<Distribution> inputs = new ArrayList<>();
        IndexList temp = searchState.getTemp();
        for (int i = 0; i < temp.size(); i++)
        {
            inputs.add(factors.invoke(temp.get(i)));
        }
        IndexList skipped = searchState.getSkipped();
        for (int i = 0; i < skipped.size(); i++)
        {
            Clique child = cliques.get(skipped.get(i));
            child.parent = level;
            inputs.add(child.message);
        }

        boolean gaussian = false;
        for (Distribution input : inputs)
        {
            gaussian |= input instanceof CLGaussian;
        }

        boolean root = eliminated && searchState.getDone().size() == 0;
        Clique clique = new Clique();
        if (!gaussian)
        {
            Table potential = multiplyTables(inputs);
            clique.potential = potential;
            if (!root)
            {
                Table message = potential.copy();
                if (eliminated)
                {
                    message = new Table(collectVariables(searchState.getDone()), HeadTail.HEAD);
                    message.marginalize(potential, method);
                }
                clique.message = message;
            }
        }
        else
        {
            CLGaussian potential = instantiate(multiplyGaussians(inputs), delayed);
            clique.potential = potential;
            if (!root)
            {
                CLGaussian message = eliminated ? marginalizeOut(potential, searchState.getPending()) : null;
                if (message == null)
                {
                    message = potential.copy();
                }
                else
                {
                    message.marginalize(potential, method);
                }
                clique.message = message;
            }
        }

        if (clique.message != null)
        {
            Pair<Double, Double> normalizer = new Pair<>(0.0, 0.0);
            CallStackScope.normalizeDistribution(clique.message, normalizer);
            logLikelihood += normalizer.second;
        }
        cliques.add(clique);
    }

    /**
     * An input factor that no step consumed stands as a root of its own.
     */
    @Override
    public final void onEliminate(int factor)
    {
        unconsumed.add(factors.invoke(factor).copy());
    }

    /**
     * Distributes from each root down and returns the cliques. A child's distribution is its
     * potential times its parent's distribution marginalized onto the separator, divided by the
     * child's message; it is then normalized. The roots keep their potentials.
     */
    DistributionGroup finish()
    {
        Distribution[] joints = new Distribution[cliques.size()];
        for (int level = cliques.size() - 1; level >= 0; level--)
        {
            Clique clique = cliques.get(level);
            if (clique.message == null || clique.parent < 0)
            {
                joints[level] = clique.potential;
            }
            else
            {
                joints[level] = distribute(clique, joints[clique.parent]);
                DistributionGroup.normalize(joints[level], method);
            }
        }

        DistributionGroup group = new DistributionGroup();
        for (int level = 0; level < joints.length; level++)
        {
            group.nodes.add(new TreeNode(asHeads(joints[level]), cliques.get(level).message));
        }
        for (Distribution factor : unconsumed)
        {
            group.nodes.add(new TreeNode(factor, null));
        }
        return group;
    }

    private Distribution distribute(Clique clique, Distribution parent)
    {
        Distribution message = clique.message;
        VariableContextCollection parentVariables = parent.getSortedVariables();
        List<VariableContext> separator = new ArrayList<>();
        List<VariableContext> instantiated = new ArrayList<>();
        boolean continuous = false;
        for (VariableContext context : message.getSortedVariables())
        {
            // a continuous variable the parent lacks had its evidence instantiated above
            if (parentVariables.contains(context.getVariable(), context.getTime()))
            {
                separator.add(context);
                continuous |= context.getVariable().getValueType() != VariableValueType.DISCRETE;
            }
            else
            {
                instantiated.add(context);
            }
        }
        Distribution parentMarginal = continuous ? new CLGaussian(separator, HeadTail.HEAD)
                : new Table(separator, HeadTail.HEAD);
        parentMarginal.marginalize(parent, method);

        // a step that eliminated nothing sent its whole potential
        if (message.getSortedVariables().size() == clique.potential.getSortedVariables().size())
        {
            return parentMarginal;
        }

        if (!(clique.potential instanceof CLGaussian))
        {
            Table ratio = parentMarginal.getTable().copy();
            ratio.divideInPlace(message.getTable());
            Table result = clique.potential.getTable().copy();
            result.multiplyInPlace(ratio);
            return result;
        }

        // the potential divided by its message is the conditional of the rest given the separator
        CLGaussian conditional = (CLGaussian) clique.potential.divide(message);
        if (!instantiated.isEmpty())
        {
            VariableContextCollection tails = conditional.getSortedContinuousTail();
            Double[] values = new Double[tails.size()];
            for (VariableContext context : instantiated)
            {
                values[tails.indexOf(context.getVariable(), context.getTime())] =
                        evidence.get(context.getVariable(), context.getTime());
            }
            conditional = conditional.instantiateTails(values);
        }
        return conditional.multiply(parentMarginal);
    }

    /**
     * The product of the tables, over the union of their variables, all heads.
     */
    private static Table multiplyTables(List<Distribution> inputs)
    {
        List<VariableContext> union = new ArrayList<>();
        for (Distribution input : inputs)
        {
            for (VariableContext context : input.getSortedVariables())
            {
                if (!contains(union, context))
                {
                    union.add(context);
                }
            }
        }
        Table product = new Table(union, HeadTail.HEAD);
        product.setAll(1);
        for (Distribution input : inputs)
        {
            product.multiplyInPlace(input.getTable());
        }
        return product;
    }

    private static boolean contains(List<VariableContext> contexts, VariableContext context)
    {
        for (VariableContext c : contexts)
        {
            if (c.getVariable() == context.getVariable() && Objects.equals(c.getTime(), context.getTime()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The product of the Gaussians, then of the tables, as InferenceRun forms it. The Gaussians are
     * taken parents first (CallStackScope.sortParentsFirst), so that each product is of a parent
     * and its child where it can be. The inputs are left unchanged.
     */
    private static CLGaussian multiplyGaussians(List<Distribution> inputs)
    {
        List<CLGaussian> gaussians = new ArrayList<>();
        for (Distribution input : inputs)
        {
            if (input instanceof CLGaussian)
            {
                gaussians.add((CLGaussian) input);
            }
        }
        CallStackScope.sortParentsFirst(gaussians);
        Distribution result = null;
        for (CLGaussian g : gaussians)
        {
            result = result == null ? g.copy() : result.multiply(g);
        }
        for (Distribution input : inputs)
        {
            if (!(input instanceof CLGaussian))
            {
                Table table = input.getTable();
                if (result.getTable().getSortedVariables().containsAll(table.getSortedVariables(), true))
                {
                    result.getTable().multiplyInPlace(table, false);
                }
                else
                {
                    result = result.multiply(table);
                }
            }
        }
        return (CLGaussian) result;
    }

    /**
     * Once no continuous tail is left, instantiates the evidence on the continuous heads, adding
     * the log density to the log likelihood; each delayed head is reported first.
     */
    private CLGaussian instantiate(CLGaussian g, Callback<Integer> delayed)
    {
        if (evidence.size() > 0 && g.getSortedContinuousTail().size() == 0 && g.getSortedContinuousHead().size() > 0)
        {
            for (VariableContext context : g.getSortedContinuousHead())
            {
                CallStackScope.invokeDelayed(delayed, context.getVariable(), context.getTime(), network, decisions,
                        indexMap);
            }
            Holder<Double> logWeight = new Holder<>(0.0);
            g = (CLGaussian) CallStackScope.instantiateEvidenceHeads(g, evidence, logWeight);
            logLikelihood += logWeight.value;
        }
        return g;
    }

    /**
     * An empty Gaussian over g's discrete variables and continuous heads whose vertex is not
     * eliminated, and all of g's continuous tails; null when no variable is dropped.
     */
    private CLGaussian marginalizeOut(CLGaussian g, IndexList pending)
    {
        int nodeCount = network.getNodes().size();
        HashSet<Integer> eliminated = new HashSet<>();
        for (int i = 0; i < pending.size(); i++)
        {
            NodeVariablePair vertex = vertices.invoke(pending.get(i));
            eliminated.add(CallStackScope.getNodeIndexAtTime(vertex.node, vertex.time, nodeCount));
        }

        List<VariableContext> kept = new ArrayList<>();
        List<VariableContext> candidates = new ArrayList<>(g.getTable().getSortedVariables());
        candidates.addAll(g.getSortedContinuousHead());
        for (VariableContext context : candidates)
        {
            if (!eliminated.contains(CallStackScope.getNodeIndexAtTime(context.getVariable().getNode(),
                    context.getTime(), nodeCount)))
            {
                kept.add(context);
            }
        }
        if (kept.size() == candidates.size())
        {
            return null;
        }
        kept.addAll(g.getSortedContinuousTail());
        return new CLGaussian(kept);
    }

    /**
     * The variables of the vertices, as heads. A multi-variable node contributes the variables
     * its evidence-absorbed distribution still holds at that time.
     */
    private List<VariableContext> collectVariables(IndexList indexes)
    {
        List<VariableContext> result = new ArrayList<>();
        int nodeCount = network.getNodes().size();
        for (int i = 0; i < indexes.size(); i++)
        {
            NodeVariablePair vertex = vertices.invoke(indexes.get(i));
            Node node = vertex.node;
            Integer time = vertex.time;
            if (node.getVariables().size() == 1)
            {
                result.add(new VariableContext(node.getVariables().get(0), time, HeadTail.HEAD));
                continue;
            }
            int key = CallStackScope.getNodeIndexAtTime(node, time, nodeCount);
            CachedDistribution cached = time == null || time == 0 ? cache.entries[key] : cache.temporalEntries.get(key);
            VariableContextCollection own = cached.distribution.getSortedVariables();
            for (Variable variable : node.getVariables())
            {
                if (own.contains(variable, time))
                {
                    result.add(new VariableContext(variable, time, HeadTail.HEAD));
                }
            }
        }
        return result;
    }

    /**
     * The distribution with every discrete variable and continuous head as a head, so that it can
     * be looked up by its variables. A Gaussian with continuous tails is left as it is.
     */
    private static Distribution asHeads(Distribution distribution)
    {
        if (distribution instanceof CLGaussian)
        {
            CLGaussian g = (CLGaussian) distribution;
            if (g.getSortedContinuousTail().size() > 0)
            {
                return g;
            }
            CLGaussian result = new CLGaussian(g.getSortedVariables(), HeadTail.HEAD);
            result.marginalize(g, PropagationMethod.SUM);
            return result;
        }
        Table result = new Table(distribution.getSortedVariables(), HeadTail.HEAD);
        result.marginalize(distribution.getTable());
        return result;
    }

}
