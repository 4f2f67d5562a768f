package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the relevance tree engine. Its output is a
 * VariableEliminationQueryOutput, the type the engine's own fallback to variable elimination uses.
 */
public final class RelevanceTreeInferenceFactory implements InferenceFactory {

    @Override
    public final Inference createInferenceEngine(Network network) {
        return new RelevanceTreeInference(network);
    }

    @Override
    public final QueryOptions createQueryOptions() {
        return new RelevanceTreeQueryOptions();
    }

    @Override
    public final QueryOutput createQueryOutput() {
        return new VariableEliminationQueryOutput();
    }
}
