/*
 * Builds a hierarchy of latent parent nodes above a set of unlinked, contemporal nodes, changing
 * their network in place. learn checks the input and then calls buildHierarchy, which loops once
 * per level over the current list of children. On each level it learns one latent variable over
 * all the children and scores each child against each latent state by KL divergence. It groups the
 * children by their best state, removes that latent by marginalizing it out of the children, and
 * learns one new latent parent per group that has more than one member. Those parents, plus the
 * children left alone in a group, become the next level's children. The loop ends at one child, at
 * the level limit, on a single-state latent or when every group has one member.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeGroup;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.analysis.AutoInsight;
import com.selreto.analysis.AutoInsightKLDivergence;
import com.selreto.analysis.AutoInsightOptions;
import com.selreto.analysis.AutoInsightOutput;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.learning.parameters.DistributionSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * An algorithm that learns new latent nodes in a hierarchy.
 * <p/> 
 * The algorithm finds hierarchies of latent nodes by repeatedly grouping children of existing or new latent nodes, effectively creating a new layer above.
 * This is repeated until only one layer remains or no nodes can be grouped.  
 * The same layer is not grouped with other layers, so no cycles should occur.
 * <ul><li>Grouping takes places by learning new candidate member latent variables for the new layer.</li>
 * <li>A KL divergence is then used to find a group that is best suited to each child </li>
 * <li>The latent node is then marginalized out and a new latent node added as a parent of the corresponding group.</li></ul>
 */
public final class HierarchicalStructuralLearning implements StructuralLearning
{
    /**
     * This overload takes a single reader, but learning needs fresh readers for each fitting step,
     * so it always throws and callers must pass a factory instead.
     */
    @Override
    public StructuralLearningOutput learn(
            final EvidenceReaderCommand reader,
            final List<Node> nodes,
            final StructuralLearningOptions options)
    {
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * Input is checked in this order: non-null arguments, the options type, a rule check on each
     * node, a non-empty list and no link constraints. The network of the first node is then
     * changed by buildHierarchy, and the result lists that network's links.
     */
    @Override
    public StructuralLearningOutput learn(
            final EvidenceReaderCommandFactory readerCommandFactory,
            final List<Node> nodes,
            final StructuralLearningOptions options)
    {
        // learn structure along with any needed parameters.

        // perform some validation on the input.
        // options must always be provided.

        if (readerCommandFactory == null)
        {
            throw new NullPointerException("readerCommandFactory");
        }

        if (nodes == null)
        {
            throw new NullPointerException("nodes");
        }

        if (options == null)
        {
            throw new NullPointerException("options");
        }

        // Any other StructuralLearningOptions type becomes null here and is rejected below,
        // because the hierarchical limits and the partition and run settings exist only on this
        // type.
        HierarchicalStructuralLearningOptions hierarchicalOptions = (options instanceof HierarchicalStructuralLearningOptions) ? (HierarchicalStructuralLearningOptions) options : null;

        if (hierarchicalOptions == null)
        {
            throw new IllegalArgumentException("options: " + String.format("options must be of type [%s].", HierarchicalStructuralLearningOptions.class.getName()));
        }

        // basic rule checking.

        for (Node n : nodes)
        {
            // all nodes must belong to a network.
            if (n.getNetwork() == null)
            {
                throw new IllegalStateException("All nodes must belong to a network");
            }

            if (n.getTemporalType() != TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }

            if (Combinations2.isFunctionNode(n, false))
            {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }

            if (n.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }
        }

        // An empty list passes the per-node loop untouched and is caught only here.
        if (nodes.size() == 0)
        {
            throw new IllegalStateException("Zero nodes detected");
        }

        if (hierarchicalOptions.getLinkConstraints().size() > 0)
        {
            throw new UnsupportedOperationException("This algorithm does not currently support link constraints");
        }

        // Every later step works on this one network, taken from the first node.
        Network network = nodes.get(0).getNetwork();

        buildHierarchy(network, nodes, readerCommandFactory, hierarchicalOptions);

        // Cancellation is checked once more after the build, so a late cancel still throws instead
        // of returning output.
        checkCancellation(options);


        // all done.
        HierarchicalLinkOutput[] linkOutputs = new HierarchicalLinkOutput[network.getLinks().size()];

        // One output per link in the whole network after the build, including any link that was
        // there before learning.
        for (int i = 0; i < network.getLinks().size(); i++)
        {
            linkOutputs[i] = new HierarchicalLinkOutput(network.getLinks().get(i));
        }

        return new HierarchicalStructuralLearningOutput(Arrays.asList(linkOutputs));

    }

    /**
     * The lambda turns each forwarded text into a hierarchical progress info, so messages from
     * nested learning steps are reported as this algorithm's progress.
     */
    private static StructuralProgressForwarder createProgress(StructuralLearningOptions options, final String message)
    {
        return new StructuralProgressForwarder(options,message, text -> new HierarchicalStructuralLearningProgressInfo(text));
    }

    /**
     * Selects which option bounds the latent variable: the per-level groups limit or the per-group
     * clusters limit.
     */
    enum GroupingKind
    {
        LAYER,
        GROUP
    }

    /**
     * Changes the network in place: it adds latent nodes and links and may add node groups. Null
     * distributions on other nodes are filled only for the run and are then set back to null.
     */
    private static void buildHierarchy(Network network, List<Node> nodes, EvidenceReaderCommandFactory readerCommandFactory, HierarchicalStructuralLearningOptions options)
    {
        // collect necessary statistics
        List<Variable> variables = new ArrayList<Variable>();
        for (Node node : nodes)
        {
            // check for multi-variables later.
            for (Variable variable : node.getVariables())
            {
                variables.add(variable);
            }
        }

        List<Integer> stateCounts = new ArrayList<Integer>();
        boolean includeContinuousStats = true;
        boolean includeDiscreteStats = true;
        boolean ignoreMissing = true;
        // Statistics are collected once, over the variables of the given nodes only, before any
        // latent node exists.
        Combinations2.collectVariableStatistics(network, variables, readerCommandFactory, stateCounts, includeContinuousStats, includeDiscreteStats, ignoreMissing);

        // default distributions that are null.

        List<Node> categories = new ArrayList<Node>();
        for (Node node : nodes)
        {
            // Each starting child must be free of links, since grouping assumes the latent nodes
            // learned here are its only parents.
            if (node.getLinks().size() > 0)
            {
                throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
            }
            categories.add(node);
        }


        // Nodes outside the list that have null distributions are collected so they can be fitted
        // for the run; the loop at the end sets exactly these keys back to null.
        List<DistributionSpecification> otherChildren = new ArrayList<DistributionSpecification>();
        {
            HashSet<Node> hashSet = new HashSet<Node>(categories);

            for (Node node : network.getNodes())
            {
                if (!hashSet.contains(node))
                {
                    for (Map.Entry<NodeDistributionKey, Distribution> distPair : node.getDistributions().entrySet())
                    {
                        if (distPair.getValue() == null)
                        {
                            otherChildren.add(new DistributionSpecification(node, distPair.getKey()));
                        }
                    }
                }
            }
        }


        if (otherChildren.size() > 0)
        {
            final String message = "Learning null distributions";
            StructuralProgressForwarder progress = createProgress(options, message);

            // Fitting them first lets the later inference run over a network with no null
            // distributions.
            ClusterLearner.fitDistributions(
                    network,
                    otherChildren,
                    readerCommandFactory.create(network),
                    options.getInferenceFactory(),
                    options.getCancellation(),
                    progress,
                    options.getMaximumIterations());
        }

        int level = 0;

        // With one child left there is nothing to group; an empty list never enters the loop
        // either.
        while (categories.size() > 1)
        {
            level++;
            // For example, with a maximum of 2, levels 1 and 2 run and the loop stops as soon as
            // level reaches 3; null means no level limit.
            if (options.getMaximumLevels() != null && level > options.getMaximumLevels())
            {
                // exit
                break;
            }

            checkCancellation(options);

            {
                final String message = "Learning level " + level + ", " + categories.size() + " children";

                reportProgress(options, message);
            }
            // The layer latent is learned over all current children with the LAYER limits, and
            // with one run per configuration when none is set.
            StructuralProgressForwarder progress = createProgress(options,"Learning level " + level + ", " + categories.size() + " children");

            // create a new latent variable
            Variable latentVariable = ClusterLearner.createLatentVariable(
                    network,
                    categories,
                    getLevelLimits(options,GroupingKind.LAYER),
                    (options.getRunsPerConfiguration() != null) ? options.getRunsPerConfiguration() : 1,
                    readerCommandFactory,
                    options.getInferenceFactory(),
                    options.getCancellation(),
                    progress,
                    false,
                    "Latent",
                    false,
                    options.getPartitions(),
                    options.getMaximumIterations(),
                    true);

            checkCancellation(options);
            
            // A single-state latent cannot split the children, so it is removed from their
            // distributions and no further level is built.
            if(latentVariable.getStates().size() == 1)
            {
                marginalizeOutLatent(network, categories, latentVariable);
                break;
            }

            // Keys are latent state indices and values are the children whose KL divergence is
            // largest for that state.
            Map<Integer, List<Node>> groups;
            {
                // for each state of the latent variable, calculate the kldivergence for each category

                double[][] divergences = calculateKLDivergences(categories, latentVariable, options);

                // group by children by best state
                groups = groupByBestState(categories, divergences);
            }

            // one or zero groups is fine. if all groups have only one member, then we are done.
            {
                // A group with more than one member still has a parent to learn; if there is none,
                // the hierarchy stops here.
                boolean finished = true;

                for (Map.Entry<Integer, List<Node>> group : groups.entrySet())
                {
                    if (group.getValue().size() > 1)
                    {
                        finished = false;
                    }
                }

                if (finished)
                {
                    break;
                }
            }            
           
            // The layer latent is used only to form the groups, so it is removed before the group
            // parents are learned.
            marginalizeOutLatent(network, categories, latentVariable);

            // process children for next layer
            categories.clear();

            int groupNumber = 0;

            for (Map.Entry<Integer, List<Node>> pair : groups.entrySet())
            {
                groupNumber++;

                final String message = "Level " + level + ", processing sub-group " + groupNumber + "/" + groups.size();

                reportProgress(options, message);
                
                List<Node> groupChildren = pair.getValue();

                StructuralProgressForwarder sublevelProgress = createProgress(options,message);

                // A child alone in its group gets no new parent and moves up to the next level as
                // it is.
                if (groupChildren.size() == 1)
                {
                    // just process as-is
                    categories.add(groupChildren.get(0));
                }
                else if (groupChildren.size() > 1)
                {
                    // learn new latent node as parent of group children
                    checkCancellation(options);

                    // This latent uses the GROUP limits, and its node takes the place of the
                    // group's members at the next level.
                    Variable latentChild = ClusterLearner.createLatentVariable(
                            network,
                            groupChildren,
                            getLevelLimits(options, GroupingKind.GROUP),
                            (options.getRunsPerConfiguration() != null) ? options.getRunsPerConfiguration() : 1,
                            readerCommandFactory,
                            options.getInferenceFactory(),
                            options.getCancellation(),
                            sublevelProgress,
                            true,
                            "Latent",
                            false,
                            options.getPartitions(),
                            options.getMaximumIterations(),
                            true);

                    checkCancellation(options);
  
                    categories.add(latentChild.getNode());

                    // add the group too.
                    if (options.getAddNodeGroups())
                    {
                        String startingName = latentChild.getName() + " children";
                        String groupName = startingName;
                        int counter = 1;

                        // Suffixes start at 2, so if "X children" is taken the next try is "X
                        // children2", then "X children3".
                        while (network.getNodeGroups().get(groupName) != null)
                        {
                            counter++;
                            groupName = startingName + counter;
                        }

                        NodeGroup nodeGroup = new NodeGroup(groupName);
                        network.getNodeGroups().add(nodeGroup);

                        for (Node n : groupChildren)
                        {
                            n.getGroups().add(nodeGroup.getName());
                        }
                    }

                }
                else
                {
                    // empty group, not possible
                    throw new IllegalStateException();
                }

            }
            
        }

        // null other distributions back out

        for (DistributionSpecification unspecified : otherChildren)
        {
            // This restores the null distributions fitted at the start, so nodes outside the list
            // end as they began.
            unspecified.getNode().getDistributions().set(unspecified.getKey(), null);
        }

    }

    /**
     * The distribution maps are copied before the latent node is removed, because
     * applyMarginalizedDistributions requires each child's slot to be null after the removal and
     * rebuilds it from the copy.
     */
    private static void marginalizeOutLatent(Network network,List<Node> categories,Variable latentVariable)
    {
        // marginalize out.

        // copy existing distributions
        List<Map<NodeDistributionKey,Distribution>> clones = new ArrayList<Map<NodeDistributionKey,Distribution>>(categories.size());
        
        {
            // Only the map entries are copied; the Distribution objects are shared and are read,
            // not changed, later.
            for (int i=0;i<categories.size();i++)
            {
                Node child = categories.get(i);
                Map<NodeDistributionKey,Distribution> map = new HashMap<NodeDistributionKey,Distribution>();
                clones.add(map);

                for(Map.Entry<NodeDistributionKey,Distribution> distPair : child.getDistributions().entrySet())
                {
                    map.put(distPair.getKey(), distPair.getValue());
                }
            }
        }

        // remove the latent node so distributions don't reference it.
        network.getNodes().remove(latentVariable.getNode());

        // Copies line up with categories by index, so the same child order must be kept in both
        // loops.
        for (int i=0;i<categories.size();i++)
        {
            Node child = categories.get(i);          
            Map<NodeDistributionKey,Distribution> map = clones.get(i);
             // replace distributions without this latent variable.

            applyMarginalizedDistributions(latentVariable, child, map);
        }
    }

    /**
     * Each saved distribution is rebuilt over its variables minus the latent. A slot that is not
     * null after the removal throws, because it would be overwritten.
     */
    private static void applyMarginalizedDistributions(Variable latentVariable, Node child, Map<NodeDistributionKey,Distribution> map)
    {
        for(Map.Entry<NodeDistributionKey,Distribution> distPair : map.entrySet())
        {
            if (child.getDistributions().get(distPair.getKey()) != null)
            {
                throw new IllegalStateException();
            }

            Distribution distribution = distPair.getValue(); // no need to clone here
            // unparent it

            List<VariableContext> vcs = new ArrayList<VariableContext>();

            // Only the variables that remain decide the new type: any continuous one gives a
            // CLGaussian, and all discrete gives a Table.
            boolean includesContinuous = false;
            for (VariableContext vc : distribution.getSortedVariables())
            {
                if (vc.getVariable() != latentVariable)
                {
                    vcs.add(vc);
                    if(vc.getVariable().getValueType() == VariableValueType.CONTINUOUS)
                    {
                        includesContinuous = true;
                    }
                }
            }

            Distribution newDistribution;

            if(includesContinuous)
            {
                 newDistribution = new CLGaussian(vcs);
            }
            else
            {
                newDistribution = new Table(vcs);
            }

            // Marginalizing the old distribution into the new one sums out the latent, and
            // normalizing rescales the result.
            newDistribution.marginalize(distribution);           
            newDistribution.getTable().normalize(true);

            child.getDistributions().set(distPair.getKey(), newDistribution);
        }
    }

    /**
     * Picks, for each child, the latent state with the largest divergence and collects the
     * children by that state. Because a HashMap is used, the groups come back in no set order, but
     * each group keeps the children in list order.
     */
    private static Map<Integer,List<Node>> groupByBestState(List<Node> categories, double[][] divergences)
    {
        // best state for each category
        int[] bestStates = new int[categories.size()];
        for (int j = 0; j < categories.size(); j++)
        {
            double[] dv = divergences[j];

            double best = dv[0];
            int bestState = 0;
            for (int i = 1; i < dv.length; i++)
            {
                // The comparison is strict, so ties keep the lower index; for a row of 0.1, 0.4,
                // 0.4 the best state is 1.
                if (dv[i] > best)
                {
                    best = dv[i];
                    bestState = i;
                }
            }

            bestStates[j] = bestState;
        }

        // group
        Map<Integer, List<Node>> groups = new HashMap<Integer, List<Node>>();
        for (int i = 0; i < categories.size(); i++)
        {
            Node child = categories.get(i);

            int bestState = bestStates[i];

            List<Node> group = groups.get(bestState);
            if (group == null)
            {
                group = new ArrayList<Node>();
                groups.put(bestState, group);
            }

            group.add(child);
        }
        return groups;
    }

    /**
     * Returns one row per child and one column per latent state. Each cell is the KL divergence
     * that AutoInsight reports for the child's variable given that state.
     */
    private static double[][] calculateKLDivergences(List<Node> categories, Variable latentVariable, HierarchicalStructuralLearningOptions options)
    {
        double[][] divergences = new double[categories.size()][];

        AutoInsightOptions autoInsightOptions = new AutoInsightOptions();
        autoInsightOptions.setInferenceFactory(options.getInferenceFactory());
        autoInsightOptions.setKLDivergence(AutoInsightKLDivergence.SIMPLE);

        List<Variable> categoryVariables = new ArrayList<Variable>();

        for (Node category : categories)
        {
            // Any count other than exactly one variable throws at this check.
            if (category.getVariables().size() != 1)
            {
                throw new IllegalStateException("Node has zero variables");
            }

            if (category.getVariables().size() > 1)
            {
                throw new UnsupportedOperationException("Multi-variables not yet supported");
            }

            categoryVariables.add(category.getVariables().get(0));
        }

        // AutoInsight is run once per latent state, and output i is read by position, so it must
        // follow the order of categoryVariables.
        for (int si = 0; si < latentVariable.getStates().size(); si++)
        {
            State latentState = latentVariable.getStates().get(si);

            AutoInsightOutput output = null;
            try
            {
                output = AutoInsight.calculate(latentState, categoryVariables, null, autoInsightOptions);
            }
            catch (InconsistentEvidenceException ex)
            {
                // The checked inference exception is wrapped so that it ends the learn call
                // unchecked.
                throw new RuntimeException(ex);
            }

            for (int i = 0; i < categoryVariables.size(); i++)
            {
                // Rows are created on the first state, sized to the latent's state count.
                if (divergences[i] == null)
                {
                    divergences[i] = new double[latentVariable.getStates().size()];
                }

                double kl = output.getVariableOutputs().get(i).getKLDivergence();

                divergences[i][si] = kl;
            }
        }
        return divergences;
    }

    /**
     * Passes the matching option, which may be null, to ClusterLearner.getLimits, with true for a
     * layer and false for a group.
     */
    private static List<Integer> getLevelLimits(HierarchicalStructuralLearningOptions options,GroupingKind groupingKind)
    {
        switch(groupingKind)
        {
            case LAYER:
              return ClusterLearner.getLimits(options.getMaximumGroupsPerLevel(), true);
            case GROUP:
              return ClusterLearner.getLimits(options.getMaximumClustersPerGroup(), false);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * A missing progress object makes reporting a no-op.
     */
    static private void reportProgress(HierarchicalStructuralLearningOptions options, String message)
    {
          if(options.getProgress() == null)
          {
              return;
          }
          options.getProgress().update(new HierarchicalStructuralLearningProgressInfo(message));
    }


    /**
     * A null cancellation never cancels; otherwise a raised flag throws CancellationException and
     * stops learning between steps.
     */
    static private void checkCancellation(StructuralLearningOptions options)
    {
        if(options.getCancellation() != null && options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }
    }

}
