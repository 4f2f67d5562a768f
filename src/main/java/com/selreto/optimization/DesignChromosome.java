/*
 * Encodes one candidate solution as an array of genes, one per design variable, each wrapped in a
 * ValueHolder. Chromosomes are built either randomly or from existing evidence, changed through
 * mutateGene and setGene, and turned back into evidence by applyEvidence before inference scores
 * them. Any gene change clears the cached fitness, so fitness must be recomputed before the
 * chromosome is ranked again. The read-only gene list is a view over the same array, so replaced
 * genes show through it.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InterventionType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class DesignChromosome implements Chromosome {

    /**
     * Gene i always corresponds to design variable i, and the array length is fixed at
     * construction.
     */
    private ValueHolder[] genes;
    private List<DesignVariable> designVariables;
    /**
     * Built with Arrays.asList, so it is backed by genes and reflects setGene without being
     * rebuilt, while callers cannot modify it.
     */
    private List<ValueHolder> geneList;
    /**
     * Null until the evaluator sets it, and reset to null whenever a gene is replaced.
     */
    private Double fitness;
    private Integer rank;

    public final Double getFitness() {
        return fitness;
    }

    public final void setFitness(Double value) {
        fitness = value;
    }

    public final Integer getRank() {
        return rank;
    }

    public final void setRank(Integer value)
    {
        rank = value;
    }

    /**
     * Builds a random chromosome by letting each Gene draw its own starting value from the random
     * source.
     */
    public DesignChromosome(List<DesignVariable> designVariables, RandomNumberGenerator random) {
        this.designVariables = designVariables;
        genes = new ValueHolder[designVariables.size()];
        for (int i = 0; i < genes.length; i++) {
            genes[i] = new ValueHolder(new Gene(this.designVariables.get(i), random));
        }
        geneList = Collections.unmodifiableList(Arrays.asList(genes));
    }

    /**
     * Seeds genes from existing evidence, and variables that have no evidence become missing
     * genes.
     */
    public DesignChromosome(List<DesignVariable> designVariables, Evidence evidence, double defaultValue) {

        this.designVariables = designVariables;
        genes = new ValueHolder[designVariables.size()];
        for (int i = 0; i < genes.length; i++) {
            // Missing genes created here hold defaultValue placeholders.
            genes[i] = createGene(i, evidence, defaultValue);
        }

        geneList = Collections.unmodifiableList(Arrays.asList(genes));
    }

    /**
     * Writes the genes into targetEvidence as findings. When onlyDesignVariables is true the
     * target is cleared first. Static evidence is copied in next, and the genes are applied after
     * it.
     */
    public final void applyEvidence(Evidence targetEvidence, boolean onlyDesignVariables, Evidence staticEvidence) {

        if (onlyDesignVariables) {
            targetEvidence.clear();
        }

        if (staticEvidence != null) {
            targetEvidence.copy(staticEvidence);
        }

        for (int i = 0; i < genes.length; i++) {

            Gene gene = (Gene) genes[i].getValue();
            DesignVariable designVariable = gene.getDesignVariable();

            // A missing gene clears any finding for its variable, including one just copied from
            // the static evidence.
            if (gene.isMissing()) {
                targetEvidence.clear(designVariable.getVariable());
            } else {

                if (designVariable.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    // Continuous genes carry exactly one value, and any other length is treated as
                    // an invalid state.
                    if (gene.getValues().length != 1) {
                        throw new IllegalStateException();
                    }
                    targetEvidence.set(designVariable.getVariable(), gene.getValues()[0], null, designVariable.getInterventionType());
                } else {
                    switch (designVariable.getEvidenceKind()) {
                        case HARD:
                            if (gene.getValues().length != 1) {
                                throw new IllegalStateException();
                            }
                            // Hard discrete genes store a state index as a double; for example,
                            // 2.0 selects the third state of the variable.
                            int index = (int) gene.getValues()[0];
                            targetEvidence.setState(designVariable.getVariable().getStates().get(index), null, designVariable.getInterventionType());
                            break;
                        case SOFT:
                            // Soft evidence is applied only when there is no intervention.
                            if (designVariable.getInterventionType() != InterventionType.NONE) {
                                throw new UnsupportedOperationException("Optimization with soft/virtual interventions not supported.");
                            }
                            targetEvidence.setStates(designVariable.getVariable(), gene.getValues());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public final List<ValueHolder> getGenes() {
        return geneList;
    }

    /**
     * Toggles or perturbs one gene. A missing gene is switched back on with its previous values,
     * which requires the variable to allow missing. A present gene becomes missing when that is
     * allowed and either newGene is set or a 20% draw succeeds. Otherwise newGene keeps the values
     * and ordinary mutation perturbs them.
     */
    public final void mutateGene(int index, RandomNumberGenerator random, boolean newGene) {

        Gene gene = (Gene) genes[index].getValue();

        Gene newValue;
        DesignVariable designVariable = gene.getDesignVariable();
        if (gene.isMissing()) {
            if (designVariable.getAllowMissing()) {
                newValue = new Gene(designVariable, false, gene.getValues());
            } else {
                throw new IllegalStateException();
            }
        } else {
            if (designVariable.getAllowMissing() && (newGene || random.nextDouble() < 0.2)) {
                newValue = new Gene(gene.getDesignVariable(), true, gene.getValues());
            } else {
                if (newGene) {
                    newValue = new Gene(designVariable, gene.isMissing(), gene.getValues());
                } else {
                    newValue = mutateValue(gene, random);
                }
            }
        }

        // Going through setGene clears the fitness.
        setGene(index, new ValueHolder(newValue));
    }

    /**
     * Returns a new Gene rather than altering the old one. Hard discrete genes get a freshly
     * picked state, and every other gene has each value moved within its design state's bounds.
     */
    private static Gene mutateValue(Gene gene, RandomNumberGenerator random) {

        Gene gene1;
        DesignVariable designVariable = gene.getDesignVariable();
        Variable v = gene.getDesignVariable().getVariable();

        if (v.getValueType() == VariableValueType.DISCRETE && designVariable.getEvidenceKind() == DesignEvidenceKind.HARD)
        {
            int index = Gene.pickRandomState(designVariable, random);

            double[] values2 = new double[1];
            values2[0] = index;

            gene1 = new Gene(designVariable, false, values2);

        } else {
            double[] values = new double[gene.getValues().length];

            double sum = 0.0;
            for (int i = 0; i < values.length; i++) {

                // Values are matched to design states by position, so value i uses the bounds of
                // design state i.
                DesignState designState = designVariable.getDesignStates().get(i);

                double currentValue = gene.getValues()[i];
                double newValue;

                Double min = designState.getLowerBound();
                Double max = designState.getUpperBound();

                // An unbounded side falls back to Double's MIN_VALUE or MAX_VALUE constant.
                double trueMin = min != null ? min : Double.MIN_VALUE;
                double trueMax = max != null ? max : Double.MAX_VALUE;

                // Halving each bound before adding keeps the sum finite when both bounds are near
                // MAX_VALUE.
                double midpoint = (trueMin / 2) + (trueMax / 2);

                // occasionally jump straight to one of the limits
                if (random.nextDouble() < 0.2) {
                    if (random.nextDouble() < 0.5) {
                        newValue = trueMin;
                    } else {
                        newValue = trueMax;
                    }
                } else {

                    // Sets the odds of moving down. With bounds 0 and 10 the midpoint is 5, so a
                    // current value of 3 is redrawn from [0, 3] with chance 0.75 and from [3, 10]
                    // otherwise.
                    double chance;
                    if (currentValue < midpoint) {
                        chance = 0.75;
                    } else if (currentValue > midpoint) {
                        chance = 0.25;
                    } else {
                        chance = 0.5;
                    }

                    // At an exact bound, nextUniform draws between that bound and the midpoint,
                    // with the arguments in either order, so the value moves inward.
                    if (currentValue == trueMin) {
                        // at low end so increase
                        newValue = GeneticOperators.nextUniform(random, midpoint, trueMin);
                    } else if (currentValue == trueMax) {
                        // at top end so decrease
                        newValue = GeneticOperators.nextUniform(random, midpoint, trueMax);
                    } else if (random.nextDouble() < chance) {
                        newValue = GeneticOperators.nextUniform(random, trueMin, currentValue);
                    } else {
                        newValue = GeneticOperators.nextUniform(random, currentValue, trueMax);
                    }
                }

                // Clamps only to the bounds that are actually set.
                if (designState.getLowerBound() != null) {
                    newValue = Math.max(designState.getLowerBound(), newValue);
                }
                if (designState.getUpperBound() != null) {
                    newValue = Math.min(designState.getUpperBound(), newValue);
                }

                values[i] = newValue;
                sum += values[i];
            }

            // Soft discrete values are weights across states, so they are rescaled using the
            // running sum of the mutated values.
            if (designVariable.getEvidenceKind() == DesignEvidenceKind.SOFT && v.getValueType() == VariableValueType.DISCRETE) {
                // normalize
                Gene.normalize(values, sum, designVariable);
            }

            gene1 = new Gene(designVariable, false, values);
        }
        return gene1;
    }

    /**
     * Does not copy this chromosome's genes. It builds a new random chromosome over the same
     * design variables, which callers such as crossover then overwrite gene by gene.
     */
    public final Chromosome copy(RandomNumberGenerator random) {
        return new DesignChromosome(designVariables, random);
    }

    /**
     * Builds gene geneIndex from evidence. Hard genes hold one value and soft genes one value per
     * state. With no evidence, every slot holds defaultValue and the gene is flagged missing.
     */
    private ValueHolder createGene(int geneIndex, Evidence evidence, double defaultValue) {
        DesignVariable designVariable = designVariables.get(geneIndex);

        EvidenceType evidenceType = evidence.getEvidenceType(designVariable.getVariable());
        if (evidenceType == EvidenceType.TEMPORAL) {
            throw new UnsupportedOperationException("Support for temporal evidence not currently supported.");
        }

        double[] values;

        switch (designVariable.getEvidenceKind()) {
            case HARD:
                if (evidenceType == EvidenceType.NONE) {
                    // a missing value
                    values = new double[1];
                    values[0] = defaultValue;
                    return new ValueHolder(new Gene(designVariable, true, values));
                } else {
                    values = new double[1];
                    // applyEvidence later reads this back as the value or, for discrete variables,
                    // as the state index.
                    values[0] = evidence.get(designVariable.getVariable());
                    return new ValueHolder(new Gene(designVariable, false, values));
                }
            case SOFT:
                if (evidenceType == EvidenceType.NONE) {
                    // a missing value
                    values = new double[designVariable.getDesignStates().size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = defaultValue;
                    }
                    return new ValueHolder(new Gene(designVariable, true, values));
                } else {
                    // copy the design state values
                    values = new double[designVariable.getVariable().getStates().size()];
                    // evidence.getStates fills the array with one entry per state of the variable.
                    evidence.getStates(designVariable.getVariable(), values);
                    return new ValueHolder(new Gene(designVariable, false, values));
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Replacing a gene invalidates the cached fitness, while the rank is left unchanged.
     */
    public final void setGene(int index, ValueHolder gene) {
        genes[index] = gene;
        this.fitness = null;
    }
}
