package com.selreto.analysis;

import java.util.List;

/**
 * The output of {@link Impact#calculate}: one item per evidence subset, and the hypothesis
 * probabilities the items are compared with.
 */
public final class ImpactOutput {

    private final List<ImpactOutputItem> items;

    private final ImpactHypothesisOutput hypothesisOutput;

    ImpactOutput(final List<ImpactOutputItem> items, final ImpactHypothesisOutput hypothesisOutput) {
        this.items = items;
        this.hypothesisOutput = hypothesisOutput;
    }

    /**
     * Gets the results, one per evidence subset, in the order they were calculated.
     */
    public final List<ImpactOutputItem> getItems() {
        return items;
    }

    /**
     * Gets the hypothesis probabilities excluding the analyzed evidence and with all of it.
     */
    public final ImpactHypothesisOutput getHypothesisOutput() {
        return hypothesisOutput;
    }
}
