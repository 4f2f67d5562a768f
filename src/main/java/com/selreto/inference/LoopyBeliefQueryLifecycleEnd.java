/*
 * End-of-query state for loopy belief queries; QueryLifecycleEndBase holds the inference, options
 * and output, and nothing is added here.
 */
package com.selreto.inference;

public final class LoopyBeliefQueryLifecycleEnd extends QueryLifecycleEndBase {

	LoopyBeliefQueryLifecycleEnd(final Inference inference, final QueryOptions queryOptions, final QueryOutput queryOutput) {
		super(inference, queryOptions, queryOutput);
	}

}
