package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

/**
 * The output of {@link AutoInsight#calculate}: one item per variable, in the order given.
 */
public final class AutoInsightOutput {

    private final List<AutoInsightVariableOutput> variableOutputs;

    AutoInsightOutput(final List<AutoInsightVariableOutput> variableOutputs) {
        this.variableOutputs = Collections.unmodifiableList(variableOutputs);
    }

    /**
     * Gets the output of each variable, in the order the variables were given.
     */
    public final List<AutoInsightVariableOutput> getVariableOutputs() {
        return variableOutputs;
    }
}
