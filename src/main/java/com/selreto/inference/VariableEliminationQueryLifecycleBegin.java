package com.selreto.inference;

/**
 * Data for a {@link VariableEliminationInference} query lifecycle begin event.
 */
public final class VariableEliminationQueryLifecycleBegin extends QueryLifecycleBeginBase {

    /**
     * Create a new instance of {@link VariableEliminationQueryLifecycleBegin}.
     * @param inference The inference engine that will perform the query.
     * @param queryOptions The options that will be used.
     */
    VariableEliminationQueryLifecycleBegin(Inference inference, QueryOptions queryOptions) {
        // Package-private: only code in this package raises this event, before a query starts its
        // work.
        super(inference, queryOptions);
    }

}
