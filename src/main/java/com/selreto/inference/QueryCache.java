package com.selreto.inference;

import com.selreto.Network;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares query results with those under the base evidence, for the distributions whose
 * comparison is {@link QueryComparison#BASE_EVIDENCE}: each gets the distance its
 * {@link QueryDistance} names.
 */
final class QueryCache
{

    private final Network network;
    private final InferenceFactory factory;

    /**
     * Created on the first comparison and reused.
     */
    private Inference inference;
    private QueryOptions options;
    private QueryOutput output;

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will query under the base evidence.
     */
    QueryCache(Network network, InferenceFactory factory)
    {
        this.network = network;
        this.factory = factory;
    }

    /**
     * Clears the distance of each enabled distribution, so none is left from an earlier query.
     * With base evidence, then queries a copy of each enabled distribution that asks for the
     * comparison under the base evidence, and sets its distance (null for {@link QueryDistance#NONE}).
     */
    void store(QueryDistributionCollection queryDistributions, QueryOptions queryOptions, Evidence baseEvidence) throws InconsistentEvidenceException
    {
        List<QueryDistribution> compared = new ArrayList<QueryDistribution>();
        for (QueryDistribution queryDistribution : queryDistributions)
        {
            if (queryDistribution.getIsEnabled())
            {
                queryDistribution.setDistance(null);
                if (baseEvidence != null && queryDistribution.getComparison() == QueryComparison.BASE_EVIDENCE)
                {
                    compared.add(queryDistribution);
                }
            }
        }

        if (compared.size() == 0)
        {
            return;
        }

        if (inference == null)
        {
            inference = factory.createInferenceEngine(network);
            options = factory.createQueryOptions();
            output = factory.createQueryOutput();
        }

        CallStackScope.copyQueryOptions(queryOptions, options, true);
        options.setLogLikelihood(false);
        options.setConflict(false);

        inference.getEvidence().copy(baseEvidence);
        inference.getQueryDistributions().clear();

        List<QueryDistribution> copies = new ArrayList<QueryDistribution>();
        for (QueryDistribution queryDistribution : compared)
        {
            QueryDistribution copy = queryDistribution.copy();
            copy.setComparison(QueryComparison.NONE);
            copy.setQueryLogLikelihood(false);
            inference.getQueryDistributions().add(copy);
            copies.add(copy);
        }

        try
        {
            inference.query(options, output);
        }
        finally
        {
            inference.getQueryDistributions().clear();
            options.setCancellation(null);
        }

        for (int i = 0; i < compared.size(); i++)
        {
            QueryDistribution queryDistribution = compared.get(i);
            switch (queryDistribution.getQueryDistance())
            {
                case NONE:
                    queryDistribution.setDistance(null);
                    break;
                case MAXIMUM_DIFFERENCE:
                    queryDistribution.setDistance(CallStackScope.maxDifference(queryDistribution.getDistribution(), copies.get(i).getDistribution()));
                    break;
                default:
                    throw new IllegalArgumentException("Query distance not recognised.");
            }
        }
    }

}
