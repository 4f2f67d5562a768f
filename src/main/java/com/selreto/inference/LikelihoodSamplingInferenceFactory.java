package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the likelihood sampling engine.
 */
public final class LikelihoodSamplingInferenceFactory implements InferenceFactory {

    @Override
    public final Inference createInferenceEngine(Network network) {
        return new LikelihoodSamplingInference(network);
    }

    @Override
    public final QueryOptions createQueryOptions() {
        return new LikelihoodSamplingQueryOptions();
    }

    @Override
    public final QueryOutput createQueryOutput() {
        return new LikelihoodSamplingQueryOutput();
    }
}
