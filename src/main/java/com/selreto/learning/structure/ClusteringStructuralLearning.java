/*
 * Checks the nodes and options, turns each A-to-B link constraint into a network link, then learns
 * a cluster variable over the nodes' data with ClusterLearner. If that variable ends with one
 * state it is removed again. Only the factory overload works; the command overload always throws.
 * Cancellation is checked before clustering starts and twice after it. The output wraps every link
 * in the network after learning, not only the new ones.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Clustering structural learning algorithm, which learns a cluster variable for the given nodes.
 *
 * @see ClusteringStructuralLearningOptions
 */
public final class ClusteringStructuralLearning implements StructuralLearning {
    /**
     * Not supported by this algorithm; always throws an exception.
     *
     * @param evidenceReaderCommand The command.
     * @param nodes                 The nodes to learn.
     * @param options               Set of options.
     * @return Never returns.
     * @see ClusteringStructuralLearningOptions
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand,
                                                List<Node> nodes,
                                                StructuralLearningOptions options) {
        // Clustering needs a command factory, so only the other overload is supported.
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * Learn structure from case data.
     *
     * @param readerCommandFactory factory to create commands.
     * @param nodes                The nodes to learn.
     * @param options              Set of options.
     * @return The links in the network after learning.
     * @see ClusteringStructuralLearningOptions
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory readerCommandFactory,
                                                List<Node> nodes,
                                                StructuralLearningOptions options) {
        if (readerCommandFactory == null)
            throw new NullPointerException("readerCommandFactory");
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        ClusteringStructuralLearningOptions cOptions = options instanceof ClusteringStructuralLearningOptions
                ? (ClusteringStructuralLearningOptions) options
                : null;
        if (cOptions == null) {
            String paramValue = String.format("options must be of type [%s].", ClusteringStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + paramValue);
        }
        // Per-node checks run before the emptiness check, so an empty list passes this loop and
        // fails below.
        for (Node n : nodes) {
            if (n.getNetwork() == null) {
                throw new IllegalStateException("All nodes must belong to a network");
            }
            if (Combinations2.isFunctionNode(n, false)) {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
            if (n.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if (n.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }
        }
        if (nodes.size() == 0) {
            throw new IllegalStateException("Zero nodes detected");
        }
        Network network = nodes.get(0).getNetwork();
        // The first node's network is used for every node in the list.
        Combinations2.validateLinkConstraints(network, new HashSet<Node>(nodes), cOptions.getLinkConstraints(), false);
        for (Node n : nodes) {
            // Any link already on an input node is rejected, so links on these nodes come only
            // from constraints and clustering.
            if (n.getLinks().size() > 0) {
                throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
            }
        }
        for (LinkConstraint constraint : cOptions.getLinkConstraints()) {
            if (constraint.getMethod() != LinkConstraintMethod.A_TO_B) {
                throw new UnsupportedOperationException("This algorithm only supports links constraints of type AToB");
            }
            // A constraint with no temporal order gets order 0.
            network.getLinks().add(new Link(constraint.getA(), constraint.getB(),
                    constraint.getTemporalOrder() != null ? constraint.getTemporalOrder() : 0));
        }
        buildClusters(network, nodes, readerCommandFactory, cOptions);
        checkCancellation(options);
        // Sized after clustering, so it covers any links the cluster variable added as well as
        // links between nodes outside the list.
        ClusteringLinkOutput[] clusteringLinkOutputs = new ClusteringLinkOutput[network.getLinks().size()];
        {
            for (int i = 0; i < network.getLinks().size(); i++) {
                {
                    clusteringLinkOutputs[i] = new ClusteringLinkOutput(network.getLinks().get(i));
                }
            }
        }
        return new ClusteringStructuralLearningOutput(Arrays.asList(clusteringLinkOutputs));
    }

    /**
     * Gathers every variable of the nodes and checks their data through the factory before
     * clustering.
     */
    private static void buildClusters(Network network, List<Node> nodes, EvidenceReaderCommandFactory readerCommandFactory, ClusteringStructuralLearningOptions options) {
        List<Variable> variables = new ArrayList<Variable>();
        for (Node node : nodes) {
            {
                for (Variable v : node.getVariables()) {
                    variables.add(v);
                }
            }
        }
        Combinations2.validateVariableData(
                network,
                variables,
                readerCommandFactory,
                new ArrayList<>(),
                true,
                true,
                true);

        List<Node> nodeList = new ArrayList<Node>();
        for (Node node : nodes) {
            nodeList.add(node);
        }
        checkCancellation(options);
        // Relays cluster-learner messages to the options' progress as
        // ClusteringStructuralLearningProgressInfo objects.
        StructuralProgressForwarder progress1 = new StructuralProgressForwarder(
                options,
                "Determining optimal cluster count",
                message -> new ClusteringStructuralLearningProgressInfo(message));

        // The candidate cluster counts come from the maximum count and the single-cluster flag.
        // Runs per configuration default to 1 when unset.
        Variable clusterVariable = ClusterLearner.learnClusterVariable(
                network,
                nodeList,
                ClusterLearner.createClusterCounts(options.getMaximumClusterCount(), options.getTestSingleCluster()),
                options.getRunsPerConfiguration() != null ? options.getRunsPerConfiguration() : 1,
                readerCommandFactory, options.getInferenceFactory(),
                options.getCancellation(),
                progress1,
                true,
                options.getClusterVariableName(),
                true,
                options.getPartitions(),
                options.getMaximumIterations(),
                true
        );
        // A single cluster adds nothing, so the cluster variable is removed again.
        if (clusterVariable.getStates().size() == 1) {
            network.getNodes().remove(clusterVariable.getNode());
        }
        checkCancellation(options);
    }

    /**
     * Ignores a null cancellation; otherwise a set cancel flag raises CancellationException.
     */
    private static void checkCancellation(StructuralLearningOptions options) {
        if (options.getCancellation() != null && options.getCancellation().getCancel()) {
            throw new CancellationException();
        }
    }
}
