package com.selreto.causal;

import com.selreto.CLGaussian;
import com.selreto.Variable;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abduction infers the characteristic values associated with observations
 * and sets them as evidence.
 */
public final class Abduction {

    private Abduction() {}

    /**
     * Infers the characteristic values from a set of observations on
     * abductionEvidenceVariables.
     * <p>
     * The evidence on abductionEvidenceVariables is used to infer the
     * mean values for variables in characteristicVariables, which are then set
     * as evidence on those variables.
     *
     * @param evidence The evidence to update with the infered caracteristic values
     * @param abductionEvidenceVariables The variables that represent the observed evidence.
     * These variables cannot have intervention evidence.
     * @param characteristicVariables The variables to update. Only continuous characteristic
     * variables are currently supported.
     * @param options Options to use for inference.
     * @throws InconsistentEvidenceException If the evidence results in zero joint probability.
     */
    public static void update(
        Evidence evidence,
        List<Variable> abductionEvidenceVariables,
        List<Variable> characteristicVariables,
        AbductionOptions options
    )
        throws InconsistentEvidenceException
    {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        if (abductionEvidenceVariables == null) {
            throw new NullPointerException("abductionEvidenceVariables");
        }
        if (characteristicVariables == null) {
            throw new NullPointerException("characteristicVariables");
        }
        
        // An empty list of characteristic variables is rejected. An empty list of abduction
        // evidence variables is accepted.
        if (characteristicVariables.size() == 0) {
            throw new IllegalArgumentException("characteristicVariables cannot be empty");
        }

        // Observations used for abduction must be plain evidence. Any intervention on them throws.
        for (Variable variable : abductionEvidenceVariables) 
        {
            EvidenceType evidenceType = EvidenceType.NONE;
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable);
            if (evidenceTypes.getInterventionType() != InterventionType.NONE)
            {
                throw new IllegalArgumentException("Unexpected intervention evidence found on variable [" + variable.getName() + "].");
            }
        }

        // Each call builds a fresh engine from the factory in the options.
        Inference inference = options.getInferenceFactory().createInferenceEngine(evidence.getNetwork());
        QueryOptions queryOptions = options.getInferenceFactory().createQueryOptions();
        QueryOutput queryOutput = options.getInferenceFactory().createQueryOutput();

        // copy the supplied evidence into the inference engine
        inference.getEvidence().copy(evidence);

        Map<Variable, QueryDistribution> characteristicMap = new HashMap<>();
        // Each characteristic variable must have no evidence and must be continuous. Each one gets
        // a Gaussian query.
        for (Variable variable : characteristicVariables) {
            EvidenceType evidenceType = evidence.getEvidenceType(variable);
            if (evidenceType != EvidenceType.NONE) 
            {
                throw new UnsupportedOperationException("Evidence on characteristicVariables not supported.");
            }
            switch(variable.getValueType()) {
                case DISCRETE: {
                    throw new UnsupportedOperationException("Discrete characteristicVariables not currently supported.");
                }
                case CONTINUOUS: {
                    QueryDistribution queryDistribution = inference.getQueryDistributions().add(new CLGaussian(variable));
                    characteristicMap.put(variable, queryDistribution);
                    break;
                }
                case FUNCTION:
                    throw new UnsupportedOperationException("Function characteristicVariables not supported.");
                default:
                    throw new UnsupportedOperationException();
            }
        }

        // The query runs before any evidence is cleared, so the inferred means are conditioned on
        // the observations.
        inference.query(queryOptions, queryOutput);

        // The observations are cleared before the means are set. The supplied evidence then holds
        // the characteristic values in place of the observations.
        if (options.getRemoveAbductionEvidence()) {
            for (Variable variable : abductionEvidenceVariables) {
                evidence.clear(variable);
            }
        }

        for (Map.Entry<Variable, QueryDistribution> item : characteristicMap.entrySet()) {
            CLGaussian distribution = (CLGaussian)item.getValue().getDistribution();
            double mean = distribution.getMean(item.getKey());
            evidence.set(item.getKey(), Double.valueOf(mean));
        }
    }
}
