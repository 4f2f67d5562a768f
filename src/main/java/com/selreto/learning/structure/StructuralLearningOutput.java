package com.selreto.learning.structure;

import java.util.Collections;
import java.util.List;

/**
 * The result of structural learning: information about each link learned.
 */
public abstract class StructuralLearningOutput {
    private List<? extends LinkOutput> linkOutputs;

    StructuralLearningOutput(List<? extends LinkOutput> linkOutputs) {
        this.linkOutputs = Collections.unmodifiableList(linkOutputs);
    }

    /**
     * Gets information about each link learned, in the order the links were added to the network.
     */
    public final List<? extends LinkOutput> getLinkOutputs() {
        return this.linkOutputs;
    }
}
