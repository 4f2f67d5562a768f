package com.selreto.inference;

/**
 * Provides data to the start of a query.
 * 
 * @see QueryLifecycle
 * @see RelevanceTreeQueryLifecycleEnd
 */
public final class RelevanceTreeQueryLifecycleBegin extends QueryLifecycleBeginBase {
    /**
     * Creates a new <code>RelevanceTreeQueryLifecycleBegin</code> instance.
     * 
     * @param inference the <code>RelevanceTreeInference</code>
     * @param queryOptions the query options
     */
    RelevanceTreeQueryLifecycleBegin(final Inference inference, final QueryOptions queryOptions) {
        // Package-private; created by RelevanceTreeInference.query before any work, with that
        // engine and the caller's options.
        super(inference, queryOptions);
    }

}
