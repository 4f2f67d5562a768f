/*
 * ObjectiveEvaluator prepares the inference workers used to score candidates against an objective
 * variable. The constructor first validates the design variables against the fixed evidence and
 * the supported evidence kinds. It then builds one EvaluationState per worker, each with its own
 * evidence copy, inference engine, query options, output and objective query. getEvaluationCount
 * sums the per-worker query counters, so counts accumulate across all workers.
 */
package com.selreto.optimization;

import com.selreto.CLGaussian;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryFunctionOutput;

import java.util.ArrayList;
import java.util.List;

final class ObjectiveEvaluator {

    Objective objective;
    /**
     * One entry per worker slot, sized by the concurrency computed in the constructor.
     */
    EvaluationState[] workers;

    public ObjectiveEvaluator(Network network, Objective objective, List<DesignVariable> designVariables, Evidence evidence, boolean logLikelihood, OptimizerOptions options) {


        // Example: with 4 processors and a maximum of 16 there are 8 workers; with a maximum of 3
        // there are 3; with no maximum there are 4. A maximum of 0 or less yields no workers.
        Integer maximumConcurrency = options.getMaximumConcurrency();
        int nodes = Runtime.getRuntime().availableProcessors();
        if (maximumConcurrency != null) {
            // At most twice the processors reported, and no more than the maximum concurrency.
            nodes = Math.min(nodes << 1, maximumConcurrency);
        }

        this.objective = objective;

        for (int i = 0; i < designVariables.size(); i++) {
            DesignVariable dv = designVariables.get(i);

            // check no evidence is set on any nodes which are design variables, as we will be controlling the evidence.

            if (evidence != null && evidence.getEvidenceType(dv.getVariable()) != EvidenceType.NONE) {
                throw new IllegalArgumentException("Design variables cannot have fixed evidence set.");
            }

            // Hard evidence is accepted for any value type here; only the soft-on-continuous
            // combination and unknown kinds are rejected up front.
            switch (dv.getEvidenceKind()) {
                case HARD:
                    break;
                case SOFT:
                    if (dv.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                        // soft evidence on continuous variables not currently supported
                        throw new UnsupportedOperationException("Soft evidence on continuous variables not currently supported.");
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        List<EvaluationState> workers = new ArrayList<EvaluationState>();

        for (int i = 0; i < nodes; i++) {

            // Workers are built independently, with no state shared between them except the
            // network and the options objects they read from.
            EvaluationState evaluator = new EvaluationState();

            if (evidence != null) evaluator.evidence = new DefaultEvidence(evidence); // set up our const evidence, which serves as the base for optimization

            evaluator.inference = options.getInferenceFactory().createInferenceEngine(network);
            evaluator.queryOptions = options.getInferenceFactory().createQueryOptions();
            evaluator.output = options.getInferenceFactory().createQueryOutput();
            evaluator.queryOptions.setLogLikelihood(logLikelihood);
            evaluator.queryOptions.setCausalEffectKind(options.getCausalEffectKind());

            // The objective query type follows the objective variable's value type: a CLGaussian
            // for continuous, a Table for discrete, and a function output for function variables
            // returning DOUBLE or INT.
            if (this.objective.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                evaluator.distribution = new CLGaussian(this.objective.getVariable());
                evaluator.inference.getQueryDistributions().add(evaluator.distribution);
            } else if (this.objective.getVariable().getValueType() == VariableValueType.DISCRETE) {
                evaluator.distribution = new Table(this.objective.getVariable());
                evaluator.inference.getQueryDistributions().add(evaluator.distribution);
            } else if (this.objective.getVariable().getValueType() == VariableValueType.FUNCTION) {
                switch (this.objective.getVariable().getFunction().getReturnType()) {
                    case DOUBLE:
                    case INT:
                        evaluator.functionOutput = new QueryFunctionOutput(this.objective.getVariable());
                        evaluator.inference.getQueryFunctions().add(evaluator.functionOutput);
                        break;
                    default:
                        // Function variables with other return types are rejected. A value type
                        // outside the three branches adds no objective query at all.
                        throw new UnsupportedOperationException(String.format("Optimization of [%s] return type for function variable [%s] not supported.", this.objective.getVariable().getFunction().getReturnType(), this.objective.getVariable().getName()));
                }
            }

            // this needs to be initialized to the same evidence as the evidence variable above. this is used as the
            // *fixed* (i.e. not part of optimization) evidence.
            if (evidence != null) evaluator.inference.getEvidence().copy(evidence);

            // copy distributions
            for (QueryDistribution output : options.getQueryDistributions()) {
                // Each worker registers its own copy() of every extra query distribution from the
                // options rather than the shared instances.
                evaluator.inference.getQueryDistributions().add(output.copy());
            }

            // copy query functions
            for (QueryFunctionOutput function : options.getQueryFunctions()) {
                // Extra query functions are likewise added per worker as copies.
                evaluator.inference.getQueryFunctions().add(function.copy());
            }

            workers.add(evaluator);
        }

        // The list is converted to an array once, after all workers are ready.
        this.workers = workers.toArray(new EvaluationState[workers.size()]);
    }

    final long getEvaluationCount() {
        // total query count across all workers.

        long total = 0;

        for (EvaluationState worker : this.workers) {
            total += worker.queryCount;
        }

        return total;
    }
}
