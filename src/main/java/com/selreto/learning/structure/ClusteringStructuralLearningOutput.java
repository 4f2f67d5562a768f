package com.selreto.learning.structure;

import java.util.List;

/**
 * Every link of the network after {@link ClusteringStructuralLearning}, each a
 * {@link ClusteringLinkOutput}, in the network's order.
 */
public final class ClusteringStructuralLearningOutput extends StructuralLearningOutput {
    ClusteringStructuralLearningOutput(List<ClusteringLinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
