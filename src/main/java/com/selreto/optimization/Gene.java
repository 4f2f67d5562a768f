/*
 * Gene holds the encoded value of one design variable within a candidate: a flag for whether its
 * evidence is left missing, plus a values array. The random constructor fills that array according
 * to the variable's evidence kind and value type. For hard evidence, the array holds one entry: a
 * discrete state index or a continuous value. For soft evidence, it holds one probability per
 * design state. The static helpers pickRandomState and normalize keep drawn values inside the
 * states the design bounds allow, and they are public so other code can reuse them.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.HashMap;
import java.util.Map;

final class Gene {

    public final double[] getValues() {
        return values;
    }

    /**
     * Layout depends on evidence kind: length 1 for hard evidence, and one entry per design state
     * (summing to 1 after normalize) for soft evidence.
     */
    private double[] values;

    public final DesignVariable getDesignVariable() {
        return variable;
    }

    private DesignVariable variable;

    public final boolean isMissing() {
        return missing;
    }

    /**
     * When true, the values are still populated, but the gene is marked as leaving this variable's
     * evidence unset.
     */
    private boolean missing;

    public Gene(DesignVariable variable, boolean missing, double[] values) {
        this.variable = variable;
        this.missing = missing;
        this.values = values;
    }

    /**
     * Maps a dense draw index onto the indices of states whose upper bound is positive or unset.
     * Example: bounds [0, 3, 0, 1] give the lookup {0→1, 1→3}, so only states 1 and 3 can be picked.
     */
    public static int pickRandomState(DesignVariable variable, RandomNumberGenerator random)
    {
        // only select from states with a positive or unset upper bound.
        Map<Integer, Integer> state_lookup = new HashMap<Integer, Integer>();
        {
            // Lookup keys are assigned densely as 0, 1, 2, … in state order, so a single nextInt
            // over the lookup size picks uniformly among the eligible states.
            for (int i = 0; i < variable.getDesignStates().size(); i++)
            {
                if (variable.getDesignStates().get(i).getUpperBound() == null || variable.getDesignStates().get(i).getUpperBound() > 0)
                {
                    state_lookup.put(state_lookup.size(), i);
                }
            }
        }

        return state_lookup.get(random.nextInt(0, state_lookup.size()));
    }

    public Gene(DesignVariable variable, RandomNumberGenerator random) {
        this.variable = variable;

        Variable v = this.variable.getVariable();

        if (variable.getAllowMissing()) {
            // Only variables that allow missing evidence can be marked missing, with roughly a
            // one-in-five chance per gene.
            this.missing = random.nextDouble() < 0.2;
        }
        else {
            this.missing = false;
        }

        switch (variable.getEvidenceKind()) {
            case HARD:
                switch (v.getValueType()) {
                    case DISCRETE:
                    {
                        // The state index is stored as a double so that discrete and continuous
                        // genes share the same array type.
                        double[] value = {pickRandomState(variable, random)};
                        this.values = value;
                    }
                    break;
                    case CONTINUOUS: {


                        // A continuous variable is described by exactly one design state holding
                        // its range; any other count is rejected before indexing element 0.
                        if (variable.getDesignStates().size() != 1) {
                            throw new IllegalStateException();
                        }


                        DesignState design_state = variable.getDesignStates().get(0);

                        // Unset bounds fall back to Double.MIN_VALUE and Double.MAX_VALUE as the
                        // range passed to nextUniform.
                        double value = GeneticOperators.nextUniform(
                                random,
                                design_state.getLowerBound() != null ? design_state.getLowerBound() : Double.MIN_VALUE,
                                design_state.getUpperBound() != null ? design_state.getUpperBound() : Double.MAX_VALUE);
                        double[] vv = {value};
                        this.values = vv;
                    }
                    break;
                    case FUNCTION:
                        // we don't currently support setting evidence on function nodes
                        throw new UnsupportedOperationException("Function nodes/variables cannot be design variables, as evidence cannot be set on them.");
                    default:
                        throw new UnsupportedOperationException();
                }
                break;
            case SOFT:
                switch (v.getValueType()) {
                    case DISCRETE: {
                        this.values = new double[variable.getDesignStates().size()];

                        double sum = 0;
                        for (int i = 0; i < this.values.length; i++) {
                            DesignState design_state = variable.getDesignStates().get(i);
                            // Each state's weight is drawn within its own bounds, and unset bounds
                            // default to the probability range 0 to 1; the running sum feeds
                            // normalize.
                            this.values[i] = GeneticOperators.nextUniform(
                                    random,
                                    design_state.getLowerBound() != null ? design_state.getLowerBound() : 0d,
                                    design_state.getUpperBound() != null ? design_state.getUpperBound() : 1d);

                            sum += this.values[i];
                        }

                        // Example: draws [0.2, 0.6] sum to 0.8 and normalize to [0.25, 0.75].
                        normalize(this.values, sum, variable);
                    }
                    break;
                    default:
                        // soft evidence is only supported on discrete variables
                        throw new UnsupportedOperationException(String.format("Soft evidence not supported on variable value type [%s].", v.getValueType()));
                }
                break;
            default:
                throw new UnsupportedOperationException(String.format("EvidenceKind [%s] not supported.", variable.getEvidenceKind()));
        }
    }

    /**
     * Rescales soft-evidence weights in place so they sum to 1. The sum is passed in rather than
     * recomputed, so it must match the current array contents.
     */
    public static void normalize(double[] gene, double sum, DesignVariable design_variable) {
        // A non-positive sum cannot be divided through, so a uniform fallback is used instead.
        // Example: bounds [0, unset, 2] give count 2, so entries 1 and 2 become 0.5 and entry 0
        // keeps its value.
        if (sum <= 0) {
            // Spread the probability evenly over the states not bounded at zero
            int count = 0;
            {
                int i;
                for (i = 0; i < gene.length; i++) {
                    DesignState design_state = design_variable.getDesignStates().get(i);

                    Double up = design_state.getUpperBound();

                    if (up == null || up > 0) {
                        count++;
                    }
                }
            }
            {
                for (int i = 0; i < gene.length; i++) {
                    DesignState design_state = design_variable.getDesignStates().get(i);

                    Double up = design_state.getUpperBound();

                    if (up == null || up != 0) {
                        gene[i] = 1d / count;
                    }
                }
            }
            return;
        }

        // Normal path: each weight is divided by the total. Example: [1, 3] with sum 4 becomes
        // [0.25, 0.75].
        for (int i = 0; i < gene.length; i++) {
            gene[i] /= sum;
        }
    }
}
