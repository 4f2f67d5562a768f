package com.selreto.analysis;

/**
 * How {@link AutoInsight} measures the change a target state makes to each variable.
 */
public enum AutoInsightKLDivergence {

    /**
     * The Kullback-Leibler divergence of the variable's distribution given the target state from
     * its distribution without it, in nats.
     */
    SIMPLE
}
