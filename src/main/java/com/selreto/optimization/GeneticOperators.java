/*
 * Scores chromosomes and supplies the genetic operators. evaluateQuery applies a chromosome's
 * genes to the shared inference evidence, runs one query and reads the objective.
 * evaluateObjective turns that result into a utility where higher is better. reproduce picks
 * parents through the ranker, applyCrossover breeds them in pairs, and applyMutation alters
 * chromosomes in place.
 */
package com.selreto.optimization;

import com.selreto.CLGaussian;
import com.selreto.RandomNumberGenerator;
import com.selreto.State;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

class GeneticOperators implements Reproducer {

    private Selector ranker;

    /**
     * Reads the objective after the query: the mean for continuous variables, the probability of
     * the objective state for discrete ones, and a numeric function result otherwise.
     */
    public static double evaluateQuery(DesignChromosome chromosome, EvaluationState state, Objective objective) throws InconsistentEvidenceException {

        double output;

        // Update network with evidence from chromosome
        chromosome.applyEvidence(state.inference.getEvidence(), /*onlyDesignVariables*/false, state.evidence);

        try {

            // Query the inference object associated with this chromosome
            state.inference.query(state.queryOptions, state.output);

            // Get the objective
            switch (objective.getVariable().getValueType()) {

                case CONTINUOUS:
                    output = ((CLGaussian) state.distribution).getMean(objective.getVariable());
                    break;
                case DISCRETE:
                    double value = state.distribution.getTable().get(new State[] { objective.getState() });
                    output = value;
                    break;
                case FUNCTION:
                    Object oValue = state.functionOutput.getValue();
                    if (oValue instanceof Number) {
                        output = ((Number) oValue).doubleValue();
                    } else {
                        throw new IllegalStateException(String.format("Could not convert value [%s] to double.", oValue));
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
        finally {
            // Counted even when the query throws, so the total includes failed attempts.
            state.queryCount++;
        }

        return output;
    }

    public static double evaluateObjective(List<DesignVariable> designVariables, DesignChromosome c, EvaluationState state, Objective objective, GeneticOptionsBase options) {

        if (options.getCancellation() != null && options.getCancellation().getCancel()) {
            throw new CancellationException();
        }

        double output;

        try {
            // Query the inference object associated with this chromosome
            output = evaluateQuery(c, state, objective);

            // Converts to a utility. Maximizing keeps the value and minimizing negates it. A
            // target of 5 with an output of 7 gives -2.
            switch (objective.getKind()) {
                case MAXIMIZE:
                    break;
                case MINIMIZE:
                    output = -output;
                    break;
                case TARGET:
                    output = -Math.abs(objective.getValue() - output);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

        } catch (InconsistentEvidenceException e) {
            // Inconsistent evidence scores negative infinity, so such chromosomes rank below every
            // finite score.
            output = Double.NEGATIVE_INFINITY;
        }

        // Output should be a utility function (where higher is better)
        return output;
    }

    /**
     * Returns the gap scaled by the larger magnitude: 9.5 and 10 give 0.5 / 10 = 0.05. A gap below
     * 1e-7, or a value within 1e-7 of zero, returns the absolute gap instead. Any infinite input
     * gives positive infinity, and NaN throws.
     */
    public static double relativeDifference(double a, double b, boolean symmetric, boolean checkInfinite) {

        if (Double.isNaN(a) || Double.isNaN(b)) {
            throw new IllegalStateException("A parameter value of NaN was detected");
        }

        if (Double.isInfinite(a) || Double.isInfinite(b)) {
            return Double.POSITIVE_INFINITY;
        }

        double absoluteDiff = Math.abs(a - b);

        if (absoluteDiff < 1e-7) {
            return absoluteDiff;
        }

        if (Math.abs(a) < 1e-7 || Math.abs(b) < 1e-7) {
            return absoluteDiff;
        }

        return absoluteDiff / Math.max(Math.abs(a), Math.abs(b));
    }

    public GeneticOperators(Selector ranker) {
        this.ranker = ranker;
    }

    /**
     * Takes the top numberOfParents chromosomes in the ranker's order, or all of them if there are
     * fewer.
     */
    public List<Chromosome> reproduce(Generation source, int numberOfParents) {

        List<Chromosome> rankedSolutions = this.ranker.select(source.getChromosomes());
        List<Chromosome> parents = new ArrayList<>();

        int count = Math.min(numberOfParents, rankedSolutions.size());
        for (int i = 0; i < count; i++) {
            parents.add(rankedSolutions.get(i));
        }

        return parents;
    }

    /**
     * Breeds consecutive pairs (0,1), (2,3) and so on, and each pair crosses with
     * crossoverProbability. An odd last parent is skipped, so five parents yield at most four
     * children. Pairs that do not cross add no children.
     */
    public static List<Chromosome> applyCrossover(Crossover crossover, double crossoverProbability, List<Chromosome> parents, RandomNumberGenerator random) {

        List<Chromosome> children = new ArrayList<>();

        int chromosomesPerCross;

        chromosomesPerCross = 2;

        for (int i = 0; i < parents.size(); i += chromosomesPerCross) {
            if (i + chromosomesPerCross <= parents.size())
            {
                if (random.nextDouble() <= crossoverProbability) {
                    List<Chromosome> parentChunk = new ArrayList<>();
                    for (int j = i; j < i + chromosomesPerCross; j++) {
                        parentChunk.add(parents.get(j));
                    }
                    List<Chromosome> translated = crossover.breed(parentChunk, random);
                    children.addAll(translated);
                }
            }
        }

        return children;
    }

    public static void applyMutation(Mutation mutation, double mutationProbability, List<Chromosome> population, RandomNumberGenerator random) {

        for (Chromosome chromosome: population) {

            // Each chromosome is changed in place, and the probability is passed through to the
            // mutation.
            mutation.mutate(chromosome, mutationProbability, random);
        }
    }

    /**
     * Also works with min above max: nextUniform(r, 5, 0) with a draw of 0.4 gives (0 - 5) * 0.4 +
     * 5 = 3.
     */
    public static double nextUniform(RandomNumberGenerator random, double min, double max) {
        return (max - min) * random.nextDouble() + min;
    }

}
