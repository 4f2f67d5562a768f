package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Variable;

/**
 * Computes the conflict of the evidence: the sum of the log probabilities of each evidenced
 * variable's evidence taken alone, less the log likelihood of all the evidence together. A positive
 * value means the pieces of evidence are less likely together than apart.
 */
final class ConflictCalculator
{

    private final Network network;
    private final InferenceFactory factory;

    /**
     * Created on the first computation and reused.
     */
    private Inference inference;
    private QueryOptions options;
    private QueryOutput output;

    /**
     * @param network The network queried.
     * @param factory Creates the engine that will compute each variable's evidence alone.
     */
    ConflictCalculator(Network network, InferenceFactory factory)
    {
        this.network = network;
        this.factory = factory;
    }

    /**
     * @param logLikelihood The log likelihood of all the evidence.
     * @param evidence The evidence.
     * @param variables The evidenced variables, in the first count entries.
     * @param count The number of evidenced variables.
     * @param queryOptions The options of the query, copied with the log likelihood on and the
     *        conflict off for each variable's query.
     */
    Double compute(Double logLikelihood, Evidence evidence, Variable[] variables, int count, QueryOptions queryOptions) throws InconsistentEvidenceException
    {
        if (inference == null)
        {
            inference = factory.createInferenceEngine(network);
            options = factory.createQueryOptions();
            output = factory.createQueryOutput();
        }

        CallStackScope.copyQueryOptions(queryOptions, options, true);
        options.setLogLikelihood(true);
        options.setConflict(false);

        inference.getQueryDistributions().clear();

        double sum = 0.0;
        try
        {
            for (int i = 0; i < count; i++)
            {
                inference.getEvidence().clear();
                CopyUtils.copyEvidence(evidence, inference.getEvidence(), variables[i], variables[i]);
                inference.query(options, output);
                sum += output.getLogLikelihood();
            }
        }
        finally
        {
            inference.getEvidence().clear();
            options.setCancellation(null);
        }

        return sum - logLikelihood;
    }

}
