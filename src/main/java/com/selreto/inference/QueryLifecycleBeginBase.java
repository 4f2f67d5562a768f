/*
 * Holds the inference and options passed to a query's begin callback; both are fixed at
 * construction and returned as given, without null checks.
 */
package com.selreto.inference;

public abstract class QueryLifecycleBeginBase implements QueryLifecycleBegin {

	@Override
	public QueryOptions getQueryOptions() {
		return _QueryOptions;
	}
	private QueryOptions _QueryOptions;

	@Override
	public Inference getInference() {
		return _Inference;
	}
	private Inference _Inference;

	public QueryLifecycleBeginBase(final Inference inference, final QueryOptions queryOptions) {
		_QueryOptions = queryOptions;
		_Inference = inference;
	}

}
