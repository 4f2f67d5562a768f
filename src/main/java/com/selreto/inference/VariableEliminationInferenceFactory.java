package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the variable elimination engine.
 */
public final class VariableEliminationInferenceFactory implements InferenceFactory {

    @Override
    public final Inference createInferenceEngine(Network network) {
        return new VariableEliminationInference(network);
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
