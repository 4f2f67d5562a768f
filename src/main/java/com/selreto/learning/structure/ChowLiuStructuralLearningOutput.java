package com.selreto.learning.structure;

import java.util.List;

/**
 * The links learned by {@link ChowLiuStructuralLearning}, in the order they were added to the network.
 */
public final class ChowLiuStructuralLearningOutput extends StructuralLearningOutput {
    ChowLiuStructuralLearningOutput(List<LinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
