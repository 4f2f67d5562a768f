package com.selreto.inference;

/**
 * Data for a {@link VariableEliminationInference} query lifecycle end event.
 */
public final class VariableEliminationQueryLifecycleEnd extends QueryLifecycleEndBase {

    /**
     * Create a new instance of {@link VariableEliminationQueryLifecycleEnd}.
     * @param inference The inference engine that performed the query.
     * @param queryOptions The options that were used.
     * @param queryOutput The output or results that was produced.
     */
    VariableEliminationQueryLifecycleEnd(Inference inference, QueryOptions queryOptions, QueryOutput queryOutput) {
        // Raised from the query's finally block, so the output may hold partial results when the
        // query failed.
        super(inference, queryOptions, queryOutput);
    }

}
