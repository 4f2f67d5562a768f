package com.selreto.learning.structure;

import java.util.List;

/**
 * The links learned by {@link TANStructuralLearning}, in the order they were added to the network.
 */
public final class TANStructuralLearningOutput extends StructuralLearningOutput {
    TANStructuralLearningOutput(List<LinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
