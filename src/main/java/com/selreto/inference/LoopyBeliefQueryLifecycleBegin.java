/*
 * Begin-of-query state for loopy belief queries, inheriting inference and options storage from
 * QueryLifecycleBeginBase unchanged.
 */
package com.selreto.inference;

public final class LoopyBeliefQueryLifecycleBegin extends QueryLifecycleBeginBase {

	LoopyBeliefQueryLifecycleBegin(final Inference inference, final QueryOptions queryOptions) {
		super(inference, queryOptions);
	}

}
