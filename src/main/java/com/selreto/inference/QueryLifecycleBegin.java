package com.selreto.inference;

/**
 * Properties available at the beginning of a query lifecycle.
 */
public interface QueryLifecycleBegin {

	/**
	 * Gets the {@link QueryOptions} of the current query lifecycle.
	 *
	 * @return The query options.
	 */
	QueryOptions getQueryOptions();

	/**
	 * Gets the {@link Inference} of the current query lifecycle.
	 *
	 * @return The Inference of the current query lifecycle.
	 */
	Inference getInference();

}
