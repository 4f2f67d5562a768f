package com.selreto.learning.structure;

import java.util.List;

/**
 * The links learned by {@link SearchStructuralLearning}, each a {@link SearchLinkOutput}, as they
 * were copied to the caller's network.
 */
public final class SearchStructuralLearningOutput extends StructuralLearningOutput {
    SearchStructuralLearningOutput(List<SearchLinkOutput> linkOutputs) {
        super(linkOutputs);
    }
}
