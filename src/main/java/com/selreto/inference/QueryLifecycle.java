package com.selreto.inference;

/**
 * Defines behaviour that can be customised during a query lifecycle.
 */
public interface QueryLifecycle {

	/**
	 * Called at the beginning of a query.
	 *
	 * @param lifecycleBegin The state at the beginning of the query.
	 */
	void begin(final QueryLifecycleBegin lifecycleBegin);

	/**
	 * Called at the end of a query.
	 *
	 * @param lifecycleEnd The state at the end of the query.
	 */
	void end(final QueryLifecycleEnd lifecycleEnd);

}
