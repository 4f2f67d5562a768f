package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the loopy belief propagation engine.
 */
public final class LoopyBeliefInferenceFactory implements InferenceFactory {

    /**
     * Throws UnsupportedOperationException: the engine is not in the build yet.
     */
    @Override
    public final Inference createInferenceEngine(Network network) {
        throw new UnsupportedOperationException("The loopy belief propagation engine is not available yet.");
    }

    @Override
    public final QueryOptions createQueryOptions() {
        return new LoopyBeliefQueryOptions();
    }

    @Override
    public final QueryOutput createQueryOutput() {
        return new LoopyBeliefQueryOutput();
    }
}
