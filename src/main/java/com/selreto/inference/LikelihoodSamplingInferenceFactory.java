package com.selreto.inference;

import com.selreto.Network;

/**
 * Supplies the engine, options and output types of the likelihood sampling engine.
 */
public final class LikelihoodSamplingInferenceFactory implements InferenceFactory {

    /**
     * Throws UnsupportedOperationException: the engine is not in the build yet.
     */
    @Override
    public final Inference createInferenceEngine(Network network) {
        throw new UnsupportedOperationException("The likelihood sampling engine is not available yet.");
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
