/*
 * Runs a genetic search for the design-variable evidence that optimizes an objective on a network.
 * optimize checks the inputs and requires GeneticOptimizerOptions. It then builds a generation
 * history and an initial population of copies of a sample chromosome, evaluates and truncates that
 * population, and evolves it unless the first termination check already succeeds. buildOutput
 * evaluates the best chromosome again on the first worker and reads that worker's evidence into
 * the result. GeneticState carries the evaluator, options, random source and population between
 * these steps.
 */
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
 * Performs network optimization using a population-based genetic algorithm.
 */
public final class GeneticOptimizer implements Optimizer
{
    /**
     * Solves the network optimization problem.
     * @param network The optimization's associated network.
     * @param objective The optimization's objective.
     * @param designVariables The optimization's list of design variables.
     * @param fixedEvidence The optimization's fixed evidence.
     * @param options The {@link OptimizerOptions}, which must be {@link GeneticOptimizerOptions}.
     * @return The resulting {@link GeneticOptimizerOutput}.
     */
    @Override
    public final OptimizerOutput optimize(
            Network network,
            Objective objective,
            List<DesignVariable> designVariables,
            Evidence fixedEvidence,
            OptimizerOptions options)
    {
        GeneticOptimizerUtils.validateOptimization(network, objective, designVariables, options);

        GeneticState global = new GeneticState();
        global.designVariables = designVariables;

        // A null options object, or one of any other type, yields null here and an
        // IllegalArgumentException below.
        global.options = options instanceof GeneticOptimizerOptions ? (GeneticOptimizerOptions)options : null;
        if (global.options == null)
        {
            throw new IllegalArgumentException(("options must have type [" + GeneticOptimizerOptions.class + "]."));
        }

        // A missing log-likelihood flag is taken as false.
        boolean queryLogLikelihood = options.getQueryLogLikelihood() != null ? options.getQueryLogLikelihood() : false;
        global.evaluator = new ObjectiveEvaluator(network, objective, designVariables, fixedEvidence, queryLogLikelihood, options);

        // This one random source is used both for copying chromosomes and by evolve, so every
        // random draw comes from it.
        global.random = global.options.getSeed() != null ? new RandomDefault(global.options.getSeed()) : new RandomDefault();

        // now do the optimization
        DesignChromosome chromosomeSample = new DesignChromosome(designVariables, global.random);
        // The history's chromosome count, not the population size read directly, sets how many
        // initial chromosomes are made.
        GenerationHistory history = new GenerationHistory(global.options.getPopulationSize(), chromosomeSample, 10);
        global.population = new GeneticOptimizerState(
                history,
                new ChromosomeSelector(),
                global.options);

        // Create the initial population of chromosomes
        List<Chromosome> initialPopulation = initialPopulation(chromosomeSample, history.getChromosomeCount(), global.random);

        // Fitness is evaluated before the population is truncated and stored as the first
        // generation.
        GeneticOptimizerUtils.evaluateFitness(designVariables, global.evaluator, global.options,
                initialPopulation, fixedEvidence);

        history.nextGeneration(GeneticOptimizerUtils.truncate(initialPopulation, global.population.selection, history.getChromosomeCount()));
        // If the first generation already meets the termination criteria, evolution is skipped and
        // that generation's best is returned.
        if (GeneticOptimizerUtils.checkTermination(network, designVariables, global.population.population.getCurrent(), global.population.stagnation, global.options, global.evaluator).HasTerminated)
        {
            return buildOutput(global);
        }
        GeneticOptimizerUtils.evolve(network, designVariables, global.population, global.evaluator, global.options, fixedEvidence, global.random);
        return buildOutput(global);
    }

    /**
     * Each entry is a copy of the sample made with the random source; a count of zero gives an
     * empty list.
     */
    private static List<Chromosome> initialPopulation(Chromosome chromosomeSample, int count, RandomNumberGenerator random)
    {
        List<Chromosome> initialPopulation = new ArrayList<Chromosome>();
        for (int i = 0; i < count; i++)
        {
            Chromosome chromosome = chromosomeSample.copy(random);
            initialPopulation.add(chromosome);
        }
        return initialPopulation;
    }

    private static GeneticOptimizerOutput buildOutput(GeneticState global)
    {
        ObjectiveEvaluator evaluator = global.evaluator;
        // The cast requires the best chromosome to be a DesignChromosome.
        DesignChromosome best = (DesignChromosome) global.population.population.getCurrent().getBest();
        // The best chromosome is evaluated again on the first worker so that the worker's
        // inference holds the solution's evidence, which is then wrapped in a new DefaultEvidence.
        EvaluationState worker = evaluator.workers[0];
        try
        {
            double objectiveValue = GeneticOperators.evaluateQuery(best, worker, evaluator.objective);
            Evidence evidence = new DefaultEvidence(worker.inference.getEvidence());
            // The warnings list passed to the output is always empty.
            List<OptimizationWarning> warnings = new ArrayList<OptimizationWarning>();
            long queryCount = evaluator.getEvaluationCount();
            return new GeneticOptimizerOutput(objectiveValue, evidence, queryCount, warnings);
        }
        catch (InconsistentEvidenceException ex)
        {
            // Inconsistent evidence for the returned solution is rethrown as an
            // IllegalStateException, without the original exception attached.
            throw new IllegalStateException("The solution found has inconsistent evidence.");
        }
    }

    /**
     * A mutable holder lets the parts built in optimize be read by buildOutput.
     */
    private static final class GeneticState
    {
        public List<DesignVariable> designVariables;
        public GeneticOptimizerState population;
        public GeneticOptimizerOptions options;
        public ObjectiveEvaluator evaluator;
        public RandomNumberGenerator random;
    }
}
