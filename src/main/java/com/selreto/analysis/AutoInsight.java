package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures how much a target state changes the distribution of each of a list of variables: the
 * Kullback-Leibler divergence of the variable's distribution given the target state (and any base
 * evidence) from its distribution given the base evidence alone.
 */
public final class AutoInsight {

    private AutoInsight() {
    }

    /**
     * Calculates the divergence of each variable.
     *
     * @param target The target state; its variable's network is the one queried.
     * @param variables The variables to measure.
     * @param baseEvidence Evidence set in both queries, or null for none.
     * @param options Options, including the inference engine to use.
     * @return One output per variable, in the order given.
     * @throws InconsistentEvidenceException The base evidence, or the base evidence with the
     *                                       target state, is impossible.
     */
    public static AutoInsightOutput calculate(final State target, final List<Variable> variables,
                                              final Evidence baseEvidence, final AutoInsightOptions options)
            throws InconsistentEvidenceException {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (variables == null) {
            throw new NullPointerException("variables");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        final Network network = target.getVariable().getNode().getNetwork();
        final InferenceFactory factory = options.getInferenceFactory();
        final Inference inference = factory.createInferenceEngine(network);
        final QueryOptions queryOptions = factory.createQueryOptions();
        final QueryOutput queryOutput = factory.createQueryOutput();

        final List<Distribution> priors = new ArrayList<Distribution>();
        final List<Distribution> posteriors = new ArrayList<Distribution>();
        for (Variable variable : variables) {
            priors.add(variable.getValueType() == VariableValueType.CONTINUOUS ? new CLGaussian(variable) : new Table(variable));
        }
        for (Distribution prior : priors) {
            posteriors.add(prior.copy());
        }

        if (baseEvidence != null) {
            inference.getEvidence().copy(baseEvidence);
        }
        query(inference, priors, queryOptions, queryOutput);

        inference.getEvidence().setState(target);
        query(inference, posteriors, queryOptions, queryOutput);

        // SIMPLE is the only method.
        final List<AutoInsightVariableOutput> outputs = new ArrayList<AutoInsightVariableOutput>();
        for (int i = 0; i < variables.size(); i++) {
            outputs.add(new AutoInsightVariableOutput(variables.get(i),
                    InformationStatistics.kullbackLeibler(priors.get(i), posteriors.get(i), false)));
        }
        return new AutoInsightOutput(outputs);
    }

    /**
     * Fills the distributions from one query under the engine's current evidence.
     */
    private static void query(final Inference inference, final List<Distribution> distributions,
                              final QueryOptions queryOptions, final QueryOutput queryOutput)
            throws InconsistentEvidenceException {
        inference.getQueryDistributions().clear();
        for (Distribution distribution : distributions) {
            inference.getQueryDistributions().add(distribution);
        }
        inference.query(queryOptions, queryOutput);
    }
}
