package com.selreto;

import java.util.Map;

/**
 * The result of {@link Decomposer#decompose(Network, DecomposeOptions)}.
 */
public final class DecomposeOutput {

    private final Network original;

    private final Network decomposed;

    private final Map<Variable, Variable> variableMap;

    DecomposeOutput(Network original, Network decomposed, Map<Variable, Variable> variableMap) {
        this.original = original;
        this.decomposed = decomposed;
        this.variableMap = variableMap;
    }

    /**
     * Gets the network that was decomposed.
     */
    public final Network getOriginal() {
        return original;
    }

    /**
     * Gets the decomposed network, whose nodes each hold one variable.
     */
    public final Network getDecomposed() {
        return decomposed;
    }

    /**
     * Gets the map between the variables of the two networks, in both directions.
     */
    public final Map<Variable, Variable> getVariableMap() {
        return variableMap;
    }
}
