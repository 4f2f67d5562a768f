package com.selreto.inference;

import com.selreto.causal.NoisyNodeExpander;

/**
 * Answers queries whose distributions have tail variables, which the engines cannot query
 * themselves: the causal NoisyNodeExpander runs them as head-only queries on an engine from the
 * factory and marginalizes the results onto their tails. The distributions are then compared with
 * the base evidence, as the engine compares its own.
 */
final class QueryOutputHandler extends NoisyNodeExpander
{

    private final InferenceFactory factory;
    private QueryCache queryCache;

    /**
     * @param factory Creates the engines that will answer tail queries and compare them.
     */
    QueryOutputHandler(InferenceFactory factory)
    {
        super(factory);
        this.factory = factory;
    }

    /**
     * The head query's distance would be that of the joint, so the distance is set here, once the
     * distributions hold their conditional values.
     */
    @Override
    public boolean queryNoisyDistributions(Inference inference, QueryOptions options, QueryOutput output) throws InconsistentEvidenceException
    {
        if (!super.queryNoisyDistributions(inference, options, output))
        {
            return false;
        }
        if (queryCache == null)
        {
            queryCache = new QueryCache(inference.getNetwork(), factory);
        }
        queryCache.store(inference.getQueryDistributions(), options, inference.getBaseEvidence());
        return true;
    }

    /**
     * Called once the engine has its results; the output is left as it is.
     */
    static void prepare(QueryOptions options, QueryOutput output)
    {
    }

}
