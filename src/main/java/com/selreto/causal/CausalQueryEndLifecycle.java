/*
 * Query-end lifecycle object for the causal package; its constructor passes the inference, query
 * options and query output unchanged to the base class and adds no behaviour.
 */
package com.selreto.causal;

import com.selreto.inference.Inference;
import com.selreto.inference.QueryLifecycleEndBase;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

/**
 * Lifecycle object for a Query.
 */
final class CausalQueryEndLifecycle extends QueryLifecycleEndBase {
    public CausalQueryEndLifecycle(/* @in */ Inference inference,
            /* @in */ QueryOptions options,
            /* @in */ QueryOutput output) {
        super(inference, options, output);

    }
}
