package com.selreto.analysis;

/**
 * The probability of the hypothesis state without the analyzed evidence and with all of it. Both
 * are null when no hypothesis state is given.
 */
public final class ImpactHypothesisOutput {

    private final Double probabilityExcluding;

    private final Double probabilityAll;

    ImpactHypothesisOutput(final Double probabilityExcluding, final Double probabilityAll) {
        this.probabilityExcluding = probabilityExcluding;
        this.probabilityAll = probabilityAll;
    }

    /**
     * Gets the probability of the hypothesis state with none of the analyzed evidence set.
     */
    public final Double getProbabilityExcluding() {
        return probabilityExcluding;
    }

    /**
     * Gets the probability of the hypothesis state with all of the analyzed evidence set.
     */
    public final Double getProbabilityAll() {
        return probabilityAll;
    }
}
