package com.selreto.learning.structure;

import java.util.List;

/**
 * The links learned by {@link PCStructuralLearning}, each a {@link PCLinkOutput}, in the order
 * they were added to the network.
 */
public final class PCStructuralLearningOutput extends StructuralLearningOutput {
    PCStructuralLearningOutput(List<PCLinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
