package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the variable elimination engine.
 */
public final class VariableEliminationInferenceFactory implements InferenceFactory {

    /**
     * Throws UnsupportedOperationException: the engine is not in the build yet.
     */
    @Override
    public final Inference createInferenceEngine(Network network) {
        throw new UnsupportedOperationException("The variable elimination engine is not available yet.");
    }

    @Override
    public final QueryOptions createQueryOptions() {
        return new VariableEliminationQueryOptions();
    }

    @Override
    public final QueryOutput createQueryOutput() {
        return new VariableEliminationQueryOutput();
    }
}
