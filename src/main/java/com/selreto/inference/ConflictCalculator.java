package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Variable;

/**
 * Computes the conflict of the evidence, which the engines ask for only when the query options
 * ask for it. The conflict comes with the issue "Decision graphs, noisy-node and tail queries,
 * conflict and base-evidence comparison"; until then asking for it throws.
 */
final class ConflictCalculator
{

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will compute each variable's evidence alone.
     */
    ConflictCalculator(Network network, InferenceFactory factory)
    {
    }

    /**
     * @throws UnsupportedOperationException Always, for now.
     */
    Double compute(Double logLikelihood, Evidence evidence, Variable[] variables, int count, QueryOptions options)
    {
        throw new UnsupportedOperationException("The conflict comes with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
    }

}
