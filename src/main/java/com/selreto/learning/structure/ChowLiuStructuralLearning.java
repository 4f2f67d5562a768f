package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Chow-Liu structural learning algorithm.
 * <p/>
 * Builds a weighted spanning tree over the given nodes and adds the resulting links to the network.
 *
 * @see ChowLiuStructuralLearningOptions
 */
public final class ChowLiuStructuralLearning implements StructuralLearning {
    /**
     * Learn structure from case data.
     *
     * @param evidenceReaderCommand The command.
     * @param nodes                 The nodes to learn.
     * @param options               Set of options.
     * @return The learned links.
     * @see ChowLiuStructuralLearningOptions
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options) {
        if (evidenceReaderCommand == null) {
            throw new NullPointerException("evidenceReaderCommand");
        }
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (nodes.size() == 0) {
            throw new IllegalArgumentException("Zero nodes were detected");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        // Any other options type is rejected before any data is read.
        ChowLiuStructuralLearningOptions cOptions = options instanceof ChowLiuStructuralLearningOptions
                ? (ChowLiuStructuralLearningOptions) options
                : null;
        if (cOptions == null) {
            String paramValue = String.format("options must be of type [%s].", ChowLiuStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + paramValue);
        }
        for (Node n : nodes) {
            if (Combinations2.isFunctionNode(n, false)) {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
        }
        // Progress reporting is optional.
        if (cOptions.getProgress() != null) {
            cOptions.getProgress().update(new ChowLiuStructuralLearningProgressInfo("Building weighted spanning tree"));
        }
        return buildTree(evidenceReaderCommand, nodes, (ChowLiuStructuralLearningOptions) options);
    }

    private static ChowLiuStructuralLearningOutput buildTree(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, ChowLiuStructuralLearningOptions cOptions) {
        List<LinkOutput> allLinks = new ArrayList<LinkOutput>();
        Node root = cOptions.getRoot();
        LinkConstraintCollection linkConstraints = cOptions.getLinkConstraints();
        Cancellation cancellation = cOptions.getCancellation();
        long batchSize = cOptions.getMaximumBatchSize();
        // Links are collected while the tree is built and only added to the network afterwards. A
        // failure during tree building therefore leaves the network unchanged.
        TreeStructureLearner.learnLinks(evidenceReaderCommand, nodes, root, null, linkConstraints, cancellation, batchSize, null,
                link -> allLinks.add(new ChowLiuLinkOutput(link)));
        for (LinkOutput pair : allLinks) {
            // Every link goes to the first node's network. If an add fails partway, the links
            // already added stay.
            nodes.get(0).getNetwork().getLinks().add(pair.getLink());
        }
        return new ChowLiuStructuralLearningOutput(allLinks);
    }

    /**
     * Learn structure from case data.
     *
     * @param readerCommandFactory factory to create commands.
     * @param nodes                The nodes to learn.
     * @param options              Set of options.
     * @return The learned links.
     * @see ChowLiuStructuralLearningOptions
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory readerCommandFactory,
                                                List<Node> nodes, StructuralLearningOptions options) {
        if (nodes == null)
            throw new NullPointerException("nodes");
        if (nodes.size() == 0)
            throw new IllegalArgumentException("Zero nodes found.");
        // The first node's network is used to create the reader command.
        Network network = nodes.get(0).getNetwork();
        if (network == null)
            throw new IllegalArgumentException("nodes contains one or more nodes that do not belong to a network.");
        // Null checks on options and function nodes happen in the other overload.
        return learn(readerCommandFactory.create(network), nodes, options);
    }
}
