package com.selreto.inference;

import com.selreto.HeadTail;
import com.selreto.VariableContext;

/**
 * Answers queries whose distributions have tail variables, which the engines cannot query
 * themselves. Those queries come with the issue "Decision graphs, noisy-node and tail queries,
 * conflict and base-evidence comparison"; until then they throw.
 */
final class QueryOutputHandler
{

    /**
     * @param factory Creates the engine that will answer tail queries.
     */
    QueryOutputHandler(InferenceFactory factory)
    {
    }

    /**
     * Returns false when no enabled query distribution has a tail variable, so the engine answers
     * the query itself.
     * @throws UnsupportedOperationException When one has.
     */
    boolean handle(Inference inference, QueryOptions options, QueryOutput output) throws InconsistentEvidenceException
    {
        for (QueryDistribution queryDistribution : inference.getQueryDistributions())
        {
            if (!queryDistribution.getIsEnabled())
            {
                continue;
            }
            for (VariableContext context : queryDistribution.getDistribution().getSortedVariables())
            {
                if (context.getHeadTail() == HeadTail.TAIL)
                {
                    throw new UnsupportedOperationException("Queries with tail variables come with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
                }
            }
        }
        return false;
    }

    /**
     * Called once the engine has its results; the output is left as it is.
     */
    static void prepare(QueryOptions options, QueryOutput output)
    {
    }

}
