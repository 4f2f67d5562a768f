package com.selreto.inference;

import com.selreto.Network;

/**
 * An inference engine over a network: set evidence, add query distributions and functions, then
 * query.
 */
public interface Inference {

    Network getNetwork();

    /**
     * Gets the evidence the next query uses.
     */
    Evidence getEvidence();

    void setEvidence(Evidence value);

    /**
     * Gets the evidence that query comparisons are made against; may be null.
     */
    Evidence getBaseEvidence();

    void setBaseEvidence(Evidence value);

    /**
     * Gets the distributions that a query fills.
     */
    QueryDistributionCollection getQueryDistributions();

    void setQueryDistributions(QueryDistributionCollection value);

    /**
     * Gets the function variables that a query evaluates.
     */
    QueryFunctionCollection getQueryFunctions();

    void setQueryFunctions(QueryFunctionCollection value);

    /**
     * Gets the callbacks notified when a query begins and ends; may be null.
     */
    QueryLifecycle getQueryLifecycle();

    void setQueryLifecycle(QueryLifecycle value);

    /**
     * Runs a query with the current evidence, filling the query distributions and functions and
     * the output.
     *
     * @throws InconsistentEvidenceException the evidence has zero probability.
     */
    void query(QueryOptions options, QueryOutput output) throws InconsistentEvidenceException;
}
