package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the loopy belief propagation engine.
 */
public final class LoopyBeliefInferenceFactory implements InferenceFactory {

    @Override
    public final Inference createInferenceEngine(Network network) {
        return new LoopyBeliefInference(network);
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
