package com.selreto.inference;

import com.selreto.Network;

/**
 * Creates an inference engine with its own options and output types.
 */
public interface InferenceFactory {

    Inference createInferenceEngine(Network network);

    QueryOptions createQueryOptions();

    QueryOutput createQueryOutput();
}
