package com.selreto.analysis;

import java.util.List;

/**
 * The result of {@link Impact} for one subset of the analyzed evidence. Probabilities, differences
 * and ratios are null when no hypothesis state is given.
 */
public final class ImpactOutputItem {

    private final List<Boolean> subset;

    private final Double probability;

    private final Double differenceExcluding;

    private final Double differenceAll;

    private final Double ratioExcluding;

    private final Double ratioAll;

    private final Double klExcluding;

    private final Double klAll;

    ImpactOutputItem(final List<Boolean> subset,
                     final Double probability,
                     final Double differenceExcluding,
                     final Double differenceAll,
                     final Double ratioExcluding,
                     final Double ratioAll,
                     final Double klExcluding,
                     final Double klAll) {
        this.subset = subset;
        this.probability = probability;
        this.differenceExcluding = differenceExcluding;
        this.differenceAll = differenceAll;
        this.ratioExcluding = ratioExcluding;
        this.ratioAll = ratioAll;
        this.klExcluding = klExcluding;
        this.klAll = klAll;
    }

    /**
     * Gets one flag per analyzed variable, in the order given, true where its evidence was set.
     */
    public final List<Boolean> getSubset() {
        return subset;
    }

    /**
     * Gets the probability of the hypothesis state given this subset.
     */
    public final Double getProbability() {
        return probability;
    }

    /**
     * Gets this subset's probability minus the probability excluding the analyzed evidence.
     */
    public final Double getDifferenceExcluding() {
        return differenceExcluding;
    }

    /**
     * Gets the probability with all the analyzed evidence minus this subset's probability.
     */
    public final Double getDifferenceAll() {
        return differenceAll;
    }

    /**
     * Gets this subset's probability divided by the probability excluding the analyzed evidence;
     * null when that is 0.
     */
    public final Double getRatioExcluding() {
        return ratioExcluding;
    }

    /**
     * Gets the probability with all the analyzed evidence divided by this subset's probability;
     * null when that is 0.
     */
    public final Double getRatioAll() {
        return ratioAll;
    }

    /**
     * Gets the Kullback-Leibler divergence (in nats) of this subset's distribution from the
     * distribution excluding the analyzed evidence.
     */
    public final Double getKLExcluding() {
        return klExcluding;
    }

    /**
     * Gets the Kullback-Leibler divergence (in nats) of the distribution with all the analyzed
     * evidence from this subset's distribution.
     */
    public final Double getKLAll() {
        return klAll;
    }
}
