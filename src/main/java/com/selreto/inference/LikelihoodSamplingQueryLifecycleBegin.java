/*
 * Begin event for a sampling query, carrying the engine and options.
 */
package com.selreto.inference;

public final class LikelihoodSamplingQueryLifecycleBegin extends QueryLifecycleBeginBase {

	LikelihoodSamplingQueryLifecycleBegin(Inference inference, QueryOptions queryOptions) {
		super(inference, queryOptions);
	}
}
