/*
 * Holds the inference, options and output passed at the end of a query; all three are set once by
 * the constructor and returned unchanged, without null checks, so subclasses only forward them.
 */
package com.selreto.inference;

public abstract class QueryLifecycleEndBase implements QueryLifecycleEnd {

	@Override
	public QueryOptions getQueryOptions() {
		return _QueryOptions;
	}
	private QueryOptions _QueryOptions;

	@Override
	public QueryOutput getQueryOutput() {
		return _QueryOutput;
	}
	private QueryOutput _QueryOutput;

	@Override
	public Inference getInference() {
		return _Inference;
	}
	private Inference _Inference;

	public QueryLifecycleEndBase(final Inference inference, final QueryOptions queryOptions, final QueryOutput queryOutput) {
		_QueryOptions = queryOptions;
		_QueryOutput = queryOutput;
		_Inference = inference;
	}

}
