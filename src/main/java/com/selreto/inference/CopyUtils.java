package com.selreto.inference;

import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.causal.ContextStack;

import java.util.Map;

/**
 * Moves evidence, query distributions and results between a network and its copy, through a
 * variable map that holds both directions (see NetworkCopy).
 */
final class CopyUtils
{

    private CopyUtils()
    {
    }

    /**
     * Clears the evidence of the copy, then sets on each mapped variable the hard value (with its
     * intervention type) or the soft likelihoods the original has, at each time for a temporal
     * variable.
     */
    static void copyEvidence(Evidence from, Evidence to, Map<Variable, Variable> variableMap)
    {
        to.clear();

        Variable[] variables = new Variable[from.size()];
        from.getVariables(variables);

        for (Variable variable : variables)
        {
            copyEvidence(from, to, variable, variableMap.get(variable));
        }
    }

    /**
     * Sets on the mapped variable the evidence the variable has in from, at each time for a
     * temporal variable.
     */
    static void copyEvidence(Evidence from, Evidence to, Variable variable, Variable mapped)
    {
        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL)
        {
            Integer maxTime = from.getMaxTime(variable);
            for (int time = 0; maxTime != null && time <= maxTime; time++)
            {
                copyEvidence(from, to, variable, mapped, time);
            }
        }
        else
        {
            copyEvidence(from, to, variable, mapped, null);
        }
    }

    /**
     * Copies one variable's evidence at one time (null for a non-temporal variable); a time
     * without evidence is skipped.
     */
    private static void copyEvidence(Evidence from, Evidence to, Variable variable, Variable mapped, Integer time)
    {
        EvidenceTypes types = from.getEvidenceTypes(variable, time);
        switch (types.getEvidenceType())
        {
            case NONE:
                break;
            case HARD:
                to.set(mapped, from.get(variable, time), time, types.getInterventionType());
                break;
            case SOFT:
                double[] likelihoods = new double[variable.getStates().size()];
                from.getStates(variable, likelihoods, time);
                to.setStates(mapped, likelihoods, time);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Rebuilds the copy's query distributions from the original's, over the mapped variables.
     */
    static void registerQueryDistributions(QueryDistributionCollection from, QueryDistributionCollection to, Map<Variable, Variable> variableMap)
    {
        ContextStack.cloneDistributions(from, to, variableMap);
    }

    /**
     * Copies the copy's results (values, log likelihood and distance) back into the original's
     * query distributions, paired by position.
     */
    static void copyQueryResults(QueryDistributionCollection from, QueryDistributionCollection to, Map<Variable, Variable> variableMap)
    {
        ContextStack.copyDistributions(from, to, variableMap);
    }

}
