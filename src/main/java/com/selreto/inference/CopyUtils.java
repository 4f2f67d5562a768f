package com.selreto.inference;

import com.selreto.Variable;

import java.util.Map;

/**
 * Moves evidence, query distributions and results between a network and its copy, for decision
 * graphs only. Decision graphs come with the issue "Decision graphs, noisy-node and tail queries,
 * conflict and base-evidence comparison"; until then these throw.
 */
final class CopyUtils
{

    private CopyUtils()
    {
    }

    /**
     * @throws UnsupportedOperationException Always, for now.
     */
    static void copyEvidence(Evidence from, Evidence to, Map<Variable, Variable> variableMap)
    {
        throw unsupported();
    }

    /**
     * @throws UnsupportedOperationException Always, for now.
     */
    static void registerQueryDistributions(QueryDistributionCollection from, QueryDistributionCollection to, Map<Variable, Variable> variableMap)
    {
        throw unsupported();
    }

    /**
     * @throws UnsupportedOperationException Always, for now.
     */
    static void copyQueryResults(QueryDistributionCollection from, QueryDistributionCollection to, Map<Variable, Variable> variableMap)
    {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported()
    {
        return new UnsupportedOperationException("Decision graphs come with the issue \"Decision graphs, noisy-node and tail queries, conflict and base-evidence comparison\".");
    }

}
