package com.selreto.optimization;

import com.selreto.Network;
import com.selreto.RandomDefault;
import com.selreto.RandomNumberGenerator;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Genetic algorithm based simplification of evidence during inference.
 * <p>
 * The degree of simplification can be controlled by the {@link GeneticSimplificationOptions#getSimplifyTolerance} setting.
 * </p>
 * <p>
 * The solution returned is not guaranteed to be globally optimal. The quality of the solution found depends on the
 * supplied genetic options used in the search. See the {@link GeneticOptionsBase} class for more information on
 * configuring a genetic search.
 * </p>
 */
public final class GeneticSimplification implements Optimizer {

    /**
     * Performs simplification of the supplied evidence.
     *
     * @param network        the network containing the variables referenced in the simplifcation.
     * @param objective      the objective to maximize or minimize.
     * @param designVariables variables or states that are adjustable to find the optimal solution.
     *                       For continuous variables, an upper and lower bound must be supplied.
     *                       For discrete states, the bounds are 0 or 1.
     * @param onEvidence The optional permanent evidence the should be used during the simplification.
     * @param optimizerOptions   the options that control the operation of the optimizer. For simplification, this class
     *        must be of type {@link GeneticSimplificationOptions}.
     * @return a {@link OptimizerOutput} with the solution found.
     */
    @Override
    public final OptimizerOutput optimize(Network network, Objective objective, List<DesignVariable> designVariables, Evidence onEvidence, OptimizerOptions optimizerOptions) {
        SearchState search = new SearchState();
        // Validation runs before the simplification-specific checks, so general errors are
        // reported first.
        GeneticOptimizerUtils.validateOptimization(network, objective, designVariables, optimizerOptions);
        search.options = optimizerOptions instanceof GeneticSimplificationOptions ? (GeneticSimplificationOptions)optimizerOptions : null;
        if (search.options == null) {
            throw new IllegalArgumentException("options must have type [" + GeneticSimplificationOptions.class + "].");
        }
        if (search.options.getEvidenceToSimplify() == null) {
            throw new IllegalArgumentException("GeneticOptions.EvidenceToSimplify cannot be null.");
        }
        // An unset log-likelihood option counts as false.
        boolean logLikelihood = optimizerOptions.getQueryLogLikelihood() != null ? optimizerOptions.getQueryLogLikelihood() : false;
        search.context = new ObjectiveEvaluator(network, objective, designVariables, onEvidence, logLikelihood, optimizerOptions);
        // A seed makes the random variants and genetic operators reproducible.
        search.random = search.options.getSeed() != null ? new RandomDefault(search.options.getSeed()) : new RandomDefault();
        DesignChromosome chromosome0 = new DesignChromosome(designVariables, search.options.getEvidenceToSimplify(), Double.NaN);
        List<Chromosome> balanced = new ArrayList<Chromosome>();
        balanced.add(chromosome0);
        // The original evidence is scored alone first. Its fitness becomes the reference that
        // FeasibilityRanker measures variants against, together with the tolerance.
        GeneticOptimizerUtils.evaluateFitness(designVariables, search.context, search.options, balanced, onEvidence);
        search.evolution = new GeneticOptimizerState(new GenerationHistory(search.options.getPopulationSize(), chromosome0, 1), new FeasibilityRanker(chromosome0.getFitness(), search.options.getSimplifyTolerance()), search.options);
        // Marks genes already missing in the original evidence, so mutation can tell them apart
        // from genes it is allowed to drop.
        boolean[] missingGenes = new boolean[chromosome0.getGenes().size()];
        for (int i = 0; i < missingGenes.length; i++) {
            missingGenes[i] = ((Gene) chromosome0.getGenes().get(i).getValue()).isMissing();
        }
        search.evolution.mutation = new SingleGeneMutation(missingGenes);
        search.evolution.reproducer = new GeneticOperators(search.evolution.selection);
        List<Chromosome> children = new ArrayList<Chromosome>();
        children.add(chromosome0);
        // Adds populationSize minus 1 variants to the original; a population of 100 gives 99
        // variants. A size of 1 or less leaves only the original.
        for (int i = 0; i < search.options.getPopulationSize() - 1; i++) {
            Chromosome newChromosome = chromosome0.copy(search.random);
            for (int i1 = 0; i1 < newChromosome.getGenes().size(); i1++) {
                Gene parentGene = (Gene) chromosome0.getGenes().get(i1).getValue();
                boolean isMissing;
                // Genes missing in the original stay missing. Genes whose variable allows missing
                // are dropped with probability 0.4, and the rest keep the original values.
                if (parentGene.isMissing()) {
                    isMissing = true;
                } else if (parentGene.getDesignVariable().getAllowMissing()) {
                    isMissing = search.random.nextDouble() < .4;
                } else {
                    isMissing = false;
                }
                newChromosome.setGene(i1, new ValueHolder(new Gene(parentGene.getDesignVariable(), isMissing, parentGene.getValues())));
            }
            children.add(newChromosome);
        }
        // The original already has a fitness, so only the new variants are scored here.
        GeneticOptimizerUtils.evaluateFitness(designVariables, search.context, search.options, children, onEvidence);
        List<Chromosome> selectedSurvivors = GeneticOptimizerUtils.truncate(children, search.evolution.selection, search.evolution.population.getChromosomeCount());
        search.evolution.population.nextGeneration(selectedSurvivors);
        // If the first generation already counts as stagnated, the result is returned without
        // evolving.
        if (GeneticOptimizerUtils.checkTermination(network, designVariables, search.evolution.population.getCurrent(), search.evolution.stagnation, search.options, search.context).HasTerminated) {
            return buildOutput(designVariables, (DesignChromosome)search.evolution.population.getCurrent().getBest(), search.context, search.context.workers[0]);
        }
        GeneticOptimizerUtils.evolve(network, designVariables, search.evolution, search.context, search.options, onEvidence, search.random);
        return buildOutput(designVariables, (DesignChromosome)search.evolution.population.getCurrent().getBest(), search.context, search.context.workers[0]);
    }

    /**
     * Queries the chosen chromosome again, so the worker's engine evidence reflects this solution
     * before it is copied. The warnings list is always empty.
     */
    private static GeneticSimplificationOutput buildOutput(List<DesignVariable> designVariables, DesignChromosome chromosome, ObjectiveEvaluator context, EvaluationState evaluationState) {
        try {
            double value = GeneticOperators.evaluateQuery(chromosome, evaluationState, context.objective);
            Evidence evidence = new DefaultEvidence(evaluationState.inference.getEvidence());
            List<OptimizationWarning> warnings = new ArrayList<OptimizationWarning>();
            return new GeneticSimplificationOutput(value, evidence, context.getEvaluationCount(), warnings);
        } catch (InconsistentEvidenceException e) {
            // Inconsistent evidence is reported as IllegalStateException rather than as a checked
            // exception.
            throw new IllegalStateException("The solution found has inconsistent evidence.");
        }
    }

    /**
     * Mutable state shared by the steps of one optimize call.
     */
    static final class SearchState {
        public GeneticOptimizerState evolution;
        public GeneticSimplificationOptions options;
        public ObjectiveEvaluator context;
        public RandomNumberGenerator random;
    }

}
