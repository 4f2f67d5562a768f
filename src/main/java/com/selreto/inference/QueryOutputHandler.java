package com.selreto.inference;

import com.selreto.causal.NoisyNodeExpander;

/**
 * Answers queries whose distributions have tail variables, which the engines cannot query
 * themselves: the causal NoisyNodeExpander runs them as head-only queries on an engine from the
 * factory and marginalizes the results onto their tails.
 */
final class QueryOutputHandler extends NoisyNodeExpander
{

    /**
     * @param factory Creates the engine that will answer tail queries.
     */
    QueryOutputHandler(InferenceFactory factory)
    {
        super(factory);
    }

    /**
     * Called once the engine has its results; the output is left as it is.
     */
    static void prepare(QueryOptions options, QueryOutput output)
    {
    }

}
