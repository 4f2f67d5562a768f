package com.selreto.inference;

/**
 * Provides data to the end of a query.
 * 
 * @see QueryLifecycle
 * @see RelevanceTreeQueryLifecycleBegin
 */
public final class RelevanceTreeQueryLifecycleEnd extends QueryLifecycleEndBase {
    /**
     * Creates a new <code>RelevanceTreeQueryLifecycleEnd</code> instance.
     * 
     * @param inference the <code>RelevanceTreeInference</code>
     * @param queryOptions the query options
     * @param queryOutput the query output
     */
    RelevanceTreeQueryLifecycleEnd(final Inference inference, final QueryOptions queryOptions,
            final QueryOutput queryOutput) {
        // Created in the finally block of RelevanceTreeInference.query, so it is raised even when
        // the query throws or returns early.
        super(inference, queryOptions, queryOutput);
    }


}
