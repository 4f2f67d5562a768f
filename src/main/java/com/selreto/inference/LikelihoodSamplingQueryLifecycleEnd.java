/*
 * End event for a sampling query, carrying the engine, options and output.
 */
package com.selreto.inference;

public final class LikelihoodSamplingQueryLifecycleEnd extends QueryLifecycleEndBase {

	LikelihoodSamplingQueryLifecycleEnd(Inference inference, QueryOptions queryOptions, QueryOutput queryOutput) {
		super(inference, queryOptions, queryOutput);
	}
}
