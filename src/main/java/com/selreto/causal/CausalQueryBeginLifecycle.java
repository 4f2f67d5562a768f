/*
 * Query-start lifecycle object for the causal package that adds nothing of its own and passes the
 * inference and query options straight to the base class.
 */
package com.selreto.causal;

import com.selreto.inference.Inference;
import com.selreto.inference.QueryLifecycleBeginBase;
import com.selreto.inference.QueryOptions;

/**
 * Lifecycle object for a Query.
 */
final class CausalQueryBeginLifecycle extends QueryLifecycleBeginBase {
    public CausalQueryBeginLifecycle(/* @in */ Inference inference,
            /* @in */ QueryOptions options) {
        super(inference, options);

    }
}
