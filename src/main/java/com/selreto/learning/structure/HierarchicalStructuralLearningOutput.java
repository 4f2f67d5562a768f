package com.selreto.learning.structure;

import java.util.List;

/**
 * Every link of the network after {@link HierarchicalStructuralLearning}, each a
 * {@link HierarchicalLinkOutput}, in the network's order.
 */
public final class HierarchicalStructuralLearningOutput extends StructuralLearningOutput {
    HierarchicalStructuralLearningOutput(List<HierarchicalLinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
