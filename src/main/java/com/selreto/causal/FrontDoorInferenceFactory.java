package com.selreto.causal;

import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

/**
 * Creates inference engines and query options for front-door inference.
 */
public final class FrontDoorInferenceFactory implements InferenceFactory {

    /**
     * Creates an inference engine.
     *
     * @param network The network this inference engine is for.
     * @return An inference engine.
     */
    @Override
    public Inference createInferenceEngine(Network network) {
        return new FrontDoorInference(network);
    }

    /**
     * Creates set of query options appropriate for front-door inference.
     *
     * @return A set of query options.
     */
    @Override
    public QueryOptions createQueryOptions() {
        // FrontDoorInference rejects any other options type, so options for it should come from
        // here.
        return new FrontDoorQueryOptions();
    }
	
	/**
     * Creates set of query output appropriate for front-door inference.
     *
     * @return A set of query output.
     */
    @Override
    public QueryOutput createQueryOutput() {
        // Output objects for front-door queries come from here.
        return new FrontDoorQueryOutput();
    }

}
