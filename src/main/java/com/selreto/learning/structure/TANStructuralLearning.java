/*
 * Learns a tree augmented naive Bayes structure. The target node is set aside,
 * TreeStructureLearner learns a tree over the remaining nodes, and a link from the target to every
 * other node is added on top. The factory overload builds a reader from the first node's network
 * and delegates to the reader overload. The reader overload checks the options type, the target
 * and the root, rejects function nodes, reports one progress message and calls learnTreeLinks. All
 * collected links are added to the network and also returned, so learn changes the network it
 * reads from.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree augmented naive Bayes (TAN) structural learning.
 */
public final class TANStructuralLearning implements StructuralLearning
{
    // Weighted spanning tree
    private static TANStructuralLearningOutput learnTreeLinks(EvidenceReaderCommand reader,
            List<Node> nodes,
            TANStructuralLearningOptions options)
    {


        // The caller's list is used as is unless it holds the target. In that case a filtered copy
        // is built so the tree never includes the target.
        List<Node> nodesExcludingTarget = nodes;
        if (nodes.contains(options.getTarget()))
        {
            nodesExcludingTarget = new ArrayList<Node>();

            for (Node node : nodes)
            {
                if (node == options.getTarget())
                {
                    continue;
                }

                nodesExcludingTarget.add(node);
            }
        }

        // A continuous target may not be mixed with nodes holding discrete variables, since every
        // other node receives a link from the target. Example: a continuous target with a discrete
        // sibling throws, while a discrete target with continuous siblings passes.
        if (hasContinuousVariable(options.getTarget()))
        {
            for (Node node : nodesExcludingTarget)
            {
                if (hasDiscreteVariable(node))
                {
                    throw new UnsupportedOperationException("The TAN algorithm only supports networks with both discrete and continuous nodes when the target is discrete, otherwise links would be required from a discrete node to continuous nodes which is not supported in general.");
                }
            }
        }

        // Tree links arrive first from the callback, then the target links are appended, and the
        // output keeps that order.
        List<LinkOutput> linksSoFar = new ArrayList<LinkOutput>();


        // Each tree link the learner reports is wrapped as a TANLinkOutput and appended through
        // the lambda.
        TreeStructureLearner.learnLinks(reader,
                nodesExcludingTarget,
                options.getRoot(),
                options.getTarget(),
                options.getLinkConstraints(),
                options.getCancellation(),
                options.getMaximumBatchSize(),
                null,
                (link) -> linksSoFar.add(new TANLinkOutput(link)));


        // Now add links from TAN node to each other node
        for (Node node : nodesExcludingTarget)
        {
            // One link per non-target node, built as new Link(target, node). With n non-target
            // nodes, the output gains n such links.
            linksSoFar.add(new TANLinkOutput(new Link(options.getTarget(), node)));
        }

        // Add the links to the network itself
        for (LinkOutput output : linksSoFar)
        {
            // Links reach the network only after all learning is done. The network is taken from
            // the first node, so all nodes are assumed to share it.
            nodes.get(0).getNetwork().getLinks().add(output.getLink());
        }

        return new TANStructuralLearningOutput(linksSoFar);

    }

    /**
     * Initializes a new instance of {@link TANStructuralLearning}.
     */
    public TANStructuralLearning()
    {

    }

    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand reader, List<Node> nodes, StructuralLearningOptions options)
    {
            // All argument checks run before any progress message or learning, so bad input throws
            // without touching the network.
            if (reader == null)
            {
                throw new NullPointerException("evidenceReaderCommand");
            }

        if (nodes == null)
        {
            throw new NullPointerException("nodes");
        }

        if (options == null)
        {
            throw new NullPointerException("options");
        }

        // Any other options type is rejected, because target, root and batch size exist only on
        // TANStructuralLearningOptions.
        final TANStructuralLearningOptions tanOptions;
            if (options instanceof TANStructuralLearningOptions)
            {
                tanOptions = (TANStructuralLearningOptions) options;
            }
            else
            {
                tanOptions = null;
            }

            if (tanOptions == null)
            {
                throw new IllegalArgumentException("options: " + String.format("options must be of type [%s].", TANStructuralLearningOptions.class.getName()));
            }

            if (tanOptions.getTarget() == null)
            {
                throw new IllegalArgumentException("The tree augmented naive Bayes algorithm requires a target node to be set.");
            }

            // A null root is allowed and passed on to the tree learner; only a root equal to the
            // target is rejected.
            if (tanOptions.getRoot() != null)
            {
                if (tanOptions.getRoot() == tanOptions.getTarget())
                {
                    throw new IllegalArgumentException("The target cannot be the same as the root node.");
                }
            }

            // Every listed node is checked, the target included if present.
            for (Node node : nodes)
            {
                if (Combinations2.isFunctionNode(node, false))
                {
                    throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
                }
            }

        String text = "Building weighted spanning tree";

        // Progress is optional; a null callback skips the single message.
        if (tanOptions.getProgress() != null)
        {
            tanOptions.getProgress().update(new  TANStructuralLearningProgressInfo(text));
        }
        return learnTreeLinks(reader, nodes, tanOptions);
    }

    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory readerFactory, List<Node> nodes, StructuralLearningOptions options)
    {
        if (nodes == null)
        {
            throw new NullPointerException("nodes");
        }

        // An empty list is rejected before the first node is used to find the network.
        if (nodes.size() == 0)
        {
            throw new IllegalArgumentException("Zero nodes found.");
        }

        Network network = nodes.get(0).getNetwork();

        if (network == null)
        {
            throw new IllegalArgumentException("nodes contains one or more nodes that do not belong to a network.");
        }

        // The reader overload repeats every check on the new reader. A null readerFactory throws
        // NullPointerException at create.
        return learn(readerFactory.create(network), nodes, options);
    }


    /**
     * True as soon as any variable of the node is discrete; a node with no variables returns
     * false.
     */
    private static boolean hasDiscreteVariable(Node node)
    {
        for (Variable variable : node.getVariables())
        {
            if (variable.getValueType() == VariableValueType.DISCRETE)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as hasDiscreteVariable, testing for continuous variables instead.
     */
    private static boolean hasContinuousVariable(Node node)
    {
        for (Variable variable : node.getVariables())
        {
            if (variable.getValueType() == VariableValueType.CONTINUOUS)
            {
                return true;
            }
        }

        return false;
    }

}
