package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.State;
import com.selreto.Variable;
import com.selreto.analysis.ClusterCount;
import com.selreto.analysis.ClusterCountActions;
import com.selreto.analysis.ClusterCountOptions;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.InferenceFactory;
import com.selreto.learning.parameters.DistributionSpecification;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Learns a discrete cluster (latent) node as the parent of a set of nodes, its state count chosen
 * by cross-validation ({@link ClusterCount}), and fits null distributions.
 * <p>
 * The three flags of {@link #learnClusterVariable} (their callers give no hint, so their meaning
 * is our choice): <i>learnAll</i> learns every distribution of the network when true, and only
 * those of the cluster node and its children when false (the other distributions must then be
 * set); in both cases a distribution that is set starts from its values and a null one is
 * initialized. <i>keepName</i> names the node as given when true, and otherwise numbers the name
 * ("Latent1", "Latent2", ...) to make it unique. <i>repeatable</i> learns with seed 0 on one
 * thread when true, so equal data give equal clusters; when false the seed is left to parameter
 * learning.
 * </p>
 */
final class ClusterLearner
{
    /**
     * The largest cluster count tested when no maximum is given.
     */
    private static final int DEFAULT_MAXIMUM = 10;

    private ClusterLearner()
    {
    }

    /**
     * Adds a discrete node as parent of every node, chooses its state count among counts (by
     * cross-validated log-likelihood, unless there is only one), names its states Cluster1..k
     * and learns the network's parameters.
     *
     * @return The new node's variable.
     */
    static Variable learnClusterVariable(Network network, List<Node> nodes, List<Integer> counts, int runs, EvidenceReaderCommandFactory factory,
                                         InferenceFactory inferenceFactory, Cancellation cancellation, StructuralProgressForwarder progress,
                                         boolean learnAll, String name, boolean keepName, Integer partitions, Integer maximumIterations,
                                         boolean repeatable)
    {
        String nodeName = keepName ? name : uniqueName(network, name);
        Variable cluster = new Variable(nodeName, 0);
        setStates(cluster, counts.get(0));
        Node clusterNode = new Node(cluster);
        network.getNodes().add(clusterNode);
        for (Node node : nodes)
        {
            network.getLinks().add(new Link(clusterNode, node));
        }

        int count = counts.get(0);
        if (counts.size() > 1)
        {
            ClusterCountOptions options = new ClusterCountOptions();
            options.setRunsPerConfiguration(runs);
            if (partitions != null)
            {
                options.setPartitions(partitions);
            }
            options.setInferenceFactory(inferenceFactory);
            if (cancellation != null)
            {
                options.setCancellation(cancellation);
            }
            options.setEnsureTestWithoutCluster(counts.contains(1));
            final int partitionCount = options.getPartitions();

            ClusterCountState state = new ClusterCountState();
            state.setOutput(ClusterCount.detect(network, cluster, counts, new ClusterCountActions()
            {
                public EvidenceReaderCommand createEvidenceReaderCommand(Network copy, DataPartitioning partitioning)
                {
                    return factory.createPartitioned(copy, partitioning, partitionCount);
                }

                public void learn(Network copy, EvidenceReaderCommand command)
                {
                    Node copiedCluster = copy.getNodes().get(nodeName, true);
                    progress.setTestCount(copiedCluster.getVariables().get(0).getStates().size());
                    learnParameters(copy, copiedCluster, command, inferenceFactory, cancellation, progress, learnAll, maximumIterations, repeatable);
                }
            }, options));
            count = state.getOutput().getSortedScores().get(0).getClusterCount();
        }

        setStates(cluster, count);
        progress.setTestCount(count);
        learnParameters(network, clusterNode, factory.create(network), inferenceFactory, cancellation, progress, learnAll, maximumIterations, repeatable);
        return cluster;
    }

    static Variable createLatentVariable(Network network, List<Node> nodes, List<Integer> counts, int runs, EvidenceReaderCommandFactory factory,
                                         InferenceFactory inferenceFactory, Cancellation cancellation, StructuralProgressForwarder progress,
                                         boolean learnAll, String name, boolean keepName, Integer partitions, Integer maximumIterations,
                                         boolean repeatable)
    {
        return learnClusterVariable(network, nodes, counts, runs, factory, inferenceFactory, cancellation, progress, learnAll, name, keepName,
                partitions, maximumIterations, repeatable);
    }

    /**
     * The cluster counts to test: 1 when includeOne, then 2 to maximum (10 when null).
     */
    static List<Integer> getLimits(Integer maximum, boolean includeOne)
    {
        List<Integer> counts = new ArrayList<Integer>();
        if (includeOne)
        {
            counts.add(1);
        }
        int last = maximum != null ? maximum : DEFAULT_MAXIMUM;
        for (int count = 2; count <= last; count++)
        {
            counts.add(count);
        }
        return counts;
    }

    static List<Integer> createClusterCounts(Integer maximum, boolean includeOne)
    {
        return getLimits(maximum, includeOne);
    }

    /**
     * Learns the specified distributions with parameter learning.
     */
    static void fitDistributions(Network network, List<DistributionSpecification> specifications, EvidenceReaderCommand command,
                                 InferenceFactory inferenceFactory, Cancellation cancellation, StructuralProgressForwarder progress,
                                 Integer maximumIterations)
    {
        ParameterLearningOptions options = createOptions(cancellation, progress, maximumIterations, false);
        new ParameterLearning(network, inferenceFactory).learn(command, specifications, options);
    }

    private static void learnParameters(Network network, Node clusterNode, EvidenceReaderCommand command, InferenceFactory inferenceFactory,
                                        Cancellation cancellation, StructuralProgressForwarder progress, boolean learnAll,
                                        Integer maximumIterations, boolean repeatable)
    {
        List<Node> learned = new ArrayList<Node>();
        if (learnAll)
        {
            learned.addAll(network.getNodes());
        }
        else
        {
            learned.add(clusterNode);
            for (Link link : clusterNode.getLinksOut())
            {
                learned.add(link.getTo());
            }
        }

        List<DistributionSpecification> specifications = new ArrayList<DistributionSpecification>();
        for (Node node : learned)
        {
            for (NodeDistributionKey key : node.getDistributions().getKeys())
            {
                DistributionSpecification specification = new DistributionSpecification(node, key);
                specification.setInitialize(node.getDistributions().get(key) == null);
                specifications.add(specification);
            }
        }

        ParameterLearningOptions options = createOptions(cancellation, progress, maximumIterations, repeatable);
        new ParameterLearning(network, inferenceFactory).learn(command, specifications, options);
    }

    private static ParameterLearningOptions createOptions(Cancellation cancellation, StructuralProgressForwarder progress, Integer maximumIterations,
                                                          boolean repeatable)
    {
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getInitialization().setMethod(InitializationMethod.AUTO);
        // The output's log-likelihood is not read; computing it would query the whole network,
        // whose other distributions may still be null.
        options.setCalculateStatistics(false);
        if (cancellation != null)
        {
            options.setCancellation(cancellation);
        }
        options.setProgress(progress);
        if (maximumIterations != null)
        {
            options.setMaximumIterations(maximumIterations);
        }
        if (repeatable)
        {
            options.setSeed(0);
            options.setMaximumConcurrency(1);
        }
        return options;
    }

    private static void setStates(Variable cluster, int count)
    {
        cluster.getStates().clear();
        for (int i = 0; i < count; i++)
        {
            cluster.getStates().add(new State("Cluster" + (i + 1)));
        }
    }

    /**
     * The name followed by the first number from 1 that no node or variable of the network has.
     */
    private static String uniqueName(Network network, String name)
    {
        int number = 1;
        while (network.getNodes().get(name + number) != null || network.getVariables().get(name + number) != null)
        {
            number++;
        }
        return name + number;
    }
}
