package com.selreto.analysis;

import com.selreto.Variable;

/**
 * The divergence {@link AutoInsight} found for one variable.
 */
public final class AutoInsightVariableOutput {

    private final Variable variable;

    private final double klDivergence;

    AutoInsightVariableOutput(final Variable variable, final double klDivergence) {
        this.variable = variable;
        this.klDivergence = klDivergence;
    }

    /**
     * Gets the variable.
     */
    public final Variable getVariable() {
        return variable;
    }

    /**
     * Gets the Kullback-Leibler divergence of the variable's distribution given the target state
     * from its distribution without it, in nats.
     */
    public final double getKLDivergence() {
        return klDivergence;
    }
}
