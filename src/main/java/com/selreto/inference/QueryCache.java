package com.selreto.inference;

import com.selreto.Network;

/**
 * Compares query results with those under the base evidence, for the distributions that ask for a
 * comparison. The comparison comes with the issue "Decision graphs, noisy-node and tail queries,
 * conflict and base-evidence comparison"; until then asking for it throws.
 */
final class QueryCache
{

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will query under the base evidence.
     */
    QueryCache(Network network, InferenceFactory factory)
    {
    }

    /**
     * Returns at once unless there is base evidence and an enabled distribution asks for a
     * comparison.
     * @throws UnsupportedOperationException When one does.
     */
    void store(QueryDistributionCollection queryDistributions, QueryOptions options, Evidence baseEvidence) throws InconsistentEvidenceException
    {
        if (baseEvidence == null)
        {
            return;
        }
        for (QueryDistribution queryDistribution : queryDistributions)
        {
            if (queryDistribution.getIsEnabled() && queryDistribution.getComparison() != QueryComparison.NONE)
            {
                throw new UnsupportedOperationException("Comparison with the base evidence comes with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
            }
        }
    }

}
