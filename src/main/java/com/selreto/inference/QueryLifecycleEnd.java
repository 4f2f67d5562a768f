package com.selreto.inference;

/**
 * Properties available at the end of a query lifecycle.
 */
public interface QueryLifecycleEnd {

	/**
	 * Gets the {@link QueryOptions} of the current query lifecycle.
	 *
	 * @return The query options of the current query lifecycle.
	 */
	QueryOptions getQueryOptions();

	/**
	 * Gets the {@link QueryOutput} of the current query lifecycle.
	 *
	 * @return The query output of the current query lifecycle.
	 */
	QueryOutput getQueryOutput();

	/**
	 * Gets the {@link Inference} of the current query lifecycle.
	 *
	 * @return The Inference of the current query lifecycle.
	 */
	Inference getInference();

}
