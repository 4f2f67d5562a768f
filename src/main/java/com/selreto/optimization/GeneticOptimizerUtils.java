/*
 * Runs a generational genetic search over design chromosomes, and first checks that an
 * optimization request is supported. validateOptimization rejects unsupported networks, objectives
 * and bounds. evolve then repeats one loop per generation. reproduce picks parents by fitness, and
 * crossover and mutation make children. The replacement strategy builds the candidate pool,
 * evaluateFitness scores any chromosome without a fitness, and truncate trims the survivors.
 * Finally checkTermination asks the stagnation tracker whether to stop. The caller's
 * GeneticOptimizerState holds the population and operators that persist across generations, and
 * each thread in evaluateFitness works with its own worker EvaluationState.
 */
package com.selreto.optimization;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.RandomNumberGenerator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * As a Reproducer it involves no randomness: parents are simply the highest-fitness chromosomes of
 * the generation.
 */
class GeneticOptimizerUtils implements Reproducer {

    @Override
    public List<Chromosome> reproduce(Generation generation, int populationSize) {
        if (generation == null) {
            throw new NullPointerException("generation");
        }

        // Every chromosome must already be scored, because selectBest unboxes each fitness and a
        // null would throw mid-sort.
        for (Chromosome chromosome : generation.getChromosomes()) {
            if (chromosome.getFitness() == null) {
                throw new IllegalStateException();
            }
        }

        return selectBest(generation.getChromosomes(), populationSize);
    }

    /**
     * Example: fitnesses 0.2, 0.9 (rank 3) and 0.9 (rank 1) with populationSize 2 give [0.9 rank
     * 1, 0.9 rank 3].
     */
    public static List<Chromosome> selectBest(List<Chromosome> chromosomes, int populationSize) {
        // Sorting a copy leaves the caller's list in its original order.
        List<Chromosome> sortedSolutions = new ArrayList<Chromosome>(chromosomes);
        // Highest fitness first; ties are ordered by ascending rank.
        sortedSolutions.sort((s1, s2) -> {
                    int c = -Double.valueOf(s1.getFitness()).compareTo(s2.getFitness());
                    if (c == 0) {
                        // Rank is the evidence count stored by evaluateFitness, so on equal
                        // fitness the chromosome that left fewer evidence items comes first; this
                        // cast is reached only on ties.
                        return (((DesignChromosome)s1).getRank()).compareTo( ((DesignChromosome)s2).getRank() );
                    }
                    return c;
                }
                );
        // A populationSize above the list size returns every chromosome; zero or less returns an
        // empty list.
        int n = Math.min(sortedSolutions.size(), populationSize);
        List<Chromosome> parents = new ArrayList<Chromosome>();
        for (int i1 = 0; i1 < n; i1++) {
            parents.add(sortedSolutions.get(i1));
        }
        return parents;
    }

    /**
     * Throws on the first violation found and otherwise returns without changing anything.
     */
    public static void validateOptimization(Network network, Objective objective, List<DesignVariable> designVariables, OptimizerOptions options) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        if (objective == null) {
            throw new NullPointerException("objective");
        }
        if (designVariables == null) {
            throw new NullPointerException("designVariables");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        // Only genetic option sets are accepted, since evolve reads crossover and mutation
        // probabilities from GeneticOptionsBase.
        GeneticOptionsBase genericOptions = options instanceof GeneticOptionsBase ? (GeneticOptionsBase)options : null;
        if (genericOptions == null) {
            throw new IllegalArgumentException("[options] must inherit from [GeneticOptionsBase].");
        }

        if (designVariables.size() == 0) {
            throw new IllegalArgumentException("No design variables found.");
        }
        if (objective.getKind() == ObjectiveKind.TARGET && objective.getValue() == null) {
            throw new IllegalArgumentException("objective.Value must be specified when " + ObjectiveKind.class.getName() + " = " + ObjectiveKind.TARGET);
        }
        for (Node node : network.getNodes()) {
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("General purpose optimization not currently supported for non-temporal nodes (DBNs).");
            }
        }
        for (Variable variable : network.getVariables()) {
            if (variable.getKind() == VariableKind.DECISION || variable.getKind() == VariableKind.UTILITY) {
                throw new UnsupportedOperationException("General purpose optimization not currently supported for decision graphs.");
            }
        }
        for (DesignVariable designVariable : designVariables) {
            // This is a reference comparison, so the same Variable object cannot be both scored
            // and adjusted.
            if (designVariable.getVariable() == objective.getVariable()) {
                throw new IllegalArgumentException("Objective variable [" + objective.getVariable().getName() + "] cannot also be a design variable.");
            }
            if (designVariable.getVariable().getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Non-temporal nodes not currently supported.");
            }
            // Counts how many discrete states may be switched on: an upper bound adds its own
            // value of 0 or 1, and a missing upper bound adds 1.
            double discreteStateSum = 0;
            for (DesignState designState : designVariable.getDesignStates()) {
                if (designVariable.getVariable().getValueType() == VariableValueType.CONTINUOUS && (designState.getLowerBound() == null || designState.getUpperBound() == null)) {
                    throw new UnsupportedOperationException("Missing lower or upper bounds not currently supported for continuous variables.");
                }
                // Bounds are compared only when both are present.
                if (designState.getLowerBound() != null && designState.getUpperBound() != null && designState.getLowerBound() > designState.getUpperBound()) {
                    throw new IllegalArgumentException("Lower bound cannot be greater than upper bound");
                }
                if (designVariable.getEvidenceKind() == DesignEvidenceKind.HARD && designVariable.getVariable().getValueType() == VariableValueType.DISCRETE) {
                    if (designState.getLowerBound() != null && designState.getLowerBound() != 0 && designState.getLowerBound() != 1) {
                        throw new IllegalArgumentException("Lower bound on discrete hard evidence must be either 0 or 1.");
                    }
                    if (designState.getUpperBound() != null) {
                        if (designState.getUpperBound() != 0 && designState.getUpperBound() != 1) {
                            throw new IllegalArgumentException("Upper bound on discrete hard evidence must be either 0 or 1.");
                        }
                        discreteStateSum += designState.getUpperBound();
                    } else {
                        discreteStateSum++;
                    }
                } else if (designVariable.getEvidenceKind() == DesignEvidenceKind.SOFT && designVariable.getVariable().getValueType() == VariableValueType.DISCRETE) {
                    if (designState.getLowerBound() != null && designState.getLowerBound() != 0) {
                        throw new IllegalArgumentException("Lower bounds other than 0 on discrete soft evidence not currently supported.");
                    }
                    if (designState.getUpperBound() != null) {
                        if (designState.getUpperBound() != 0 && designState.getUpperBound() != 1) {
                            throw new IllegalArgumentException("Upper bounds other than 0 or 1 on discrete soft evidence not currently supported.");
                        }
                        discreteStateSum += designState.getUpperBound();
                    } else {
                        discreteStateSum++;
                    }
                }

            }
            // Continuous variables never add to the sum, so only discrete ones are checked.
            // Example: upper bounds 0, 0 and null sum to 1 and pass, while 0 and 0 sum to 0 and
            // throw.
            if (designVariable.getVariable().getValueType() == VariableValueType.DISCRETE) {
                if (discreteStateSum == 0) {
                    throw new IllegalStateException("Sum of upper bounds cannot be zero.");
                }
            }
        }
    }

    /**
     * evolve returns STOPPED when the stop flag is seen and TERMINATED when checkTermination ends
     * the loop.
     */
    public enum EvolveReturnState {
        RUNNING, TERMINATED, STOPPED
    }

    /**
     * Each iteration writes one new generation into state.population. The loop has no generation
     * limit of its own; it ends through the stop flag, cancellation, an exception or reported
     * stagnation.
     */
    public static EvolveReturnState evolve(Network network, List<DesignVariable> designVariables, GeneticOptimizerState state, ObjectiveEvaluator context, final GeneticOptionsBase options, Evidence evidence, RandomNumberGenerator random) {
        while (true) {
            // Stop is checked before cancel, so when both are set the call returns STOPPED instead
            // of throwing; both are polled only between generations.
            if (options.getStopping().getStop()) {
                return EvolveReturnState.STOPPED;
            }
            if (options.getCancellation().getCancel()) {
                throw new CancellationException();
            }
            List<Chromosome> selected = state.reproducer.reproduce(state.population.getCurrent(), state.population.getChromosomeCount());
            List<Chromosome> children = GeneticOperators.applyCrossover(state.crossover, options.getCrossoverProbability(), selected, random);
            GeneticOperators.applyMutation(state.mutation, options.getMutationProbability(), children, random);
            List<Chromosome> combined = state.replacement.replace(state.population, children, selected);
            // Only chromosomes with a null fitness are scored, so those carried over keep their
            // earlier fitness.
            evaluateFitness(designVariables, context, options, combined, evidence);
            List<Chromosome> selectedSurvivors = truncate(combined, state.selection, state.population.getChromosomeCount());
            state.population.nextGeneration(selectedSurvivors);

            // Termination is judged on the generation just installed by nextGeneration.
            final EvaluateTerminationOutput evaluateTerminationOutput = checkTermination(network, designVariables, state.population.getCurrent(), state.stagnation, options, context);
            if (options.getProgress() != null) {
                // Progress is reported before the break, so the final generation is reported as
                // well.
                options.getProgress().update(evaluateTerminationOutput.MaybeProgressInfo);
            }
            if (evaluateTerminationOutput.HasTerminated) {
                break;
            }
        }
        return EvolveReturnState.TERMINATED;
    }

    /**
     * With one worker, every pending chromosome is scored on the calling thread. With more, the
     * pool has one thread per worker and each thread pulls from the shared pending list.
     */
    public static void evaluateFitness(List<DesignVariable> designVariables, ObjectiveEvaluator evaluator, final GeneticOptionsBase options, List<Chromosome> children, final Evidence evidence) {
        final List<Chromosome> pending = new ArrayList<Chromosome>();
        for (Chromosome child : children) {
            if (child.getFitness() == null) {
                pending.add(child);
            }
        }
        boolean parallel = evaluator.workers.length > 1;
        if (!parallel) {
            for (int i1 = 0; i1 < pending.size(); i1++) {
                DesignChromosome chromosome = (DesignChromosome)pending.get(i1);
                final EvaluationState state = evaluator.workers[0];
                chromosome.setFitness(GeneticOperators.evaluateObjective(designVariables, chromosome, state, evaluator.objective, options));
                // Rank is read from the worker's inference engine right after this evaluation,
                // before the next chromosome changes that evidence.
                chromosome.setRank(state.inference.getEvidence().size());
            }
        } else {

            // The lock guards only the pending list; evaluation runs outside it using each
            // thread's own EvaluationState.
            final Object lock = new Object();
            // A new pool is created on every call and shut down in the finally block below.
            ExecutorService executor = Executors.newFixedThreadPool(evaluator.workers.length);
            List<Future<Void>> futures = new ArrayList<Future<Void>>(evaluator.workers.length);
            for (int i2 = 0; i2 < evaluator.workers.length; i2++) {
                final EvaluationState state = evaluator.workers[i2];
                // Each worker takes chromosomes from the shared pending list until it is empty.
                Callable<Void> callable = new Callable<Void>() {
                    private Void evaluateAll() {
                        while (true) {
                            DesignChromosome chromosome;
                            final Objective objective = evaluator.objective;
                            synchronized (lock) {
                                if (pending.size() == 0) {
                                    break;
                                }
                                // Taking from the end keeps each ArrayList removal constant time.
                                chromosome = (DesignChromosome)pending.get(pending.size() - 1);
                                pending.remove(pending.size() - 1);
                            }

                            // A chromosome that already has a fitness aborts this worker with
                            // IllegalStateException, which surfaces through its Future.
                            if (chromosome.getFitness() != null) {
                                throw new IllegalStateException();
                            }
                            chromosome.setFitness(GeneticOperators.evaluateObjective(designVariables, chromosome, state, objective, options));
                            chromosome.setRank(state.inference.getEvidence().size());
                        }
                        return null;
                    }

                    @Override
                    public final Void call() throws Exception {
                        return evaluateAll();
                    }
                };
                futures.add(executor.submit(callable));
            }
            try {
            // Waits on the futures in order. The first failure is rethrown as
            // IllegalStateException carrying the worker's cause, and later futures are not
            // awaited.
            for (int i2 = 0; i2 < futures.size(); i2++) {
                try {
                    futures.get(i2).get();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e.getMessage(), e.getCause());
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e.getMessage(), e.getCause());
                }
            }
            } finally {
            // shutdown accepts no new tasks but lets running ones finish, so the pool threads end
            // once their tasks return.
            executor.shutdown();
            }
        }
    }

    /**
     * Lets the selector choose and order the pool, then removes entries from the end until at most
     * populationSize remain, so the selector must return a modifiable list. Example: 150 selected
     * with populationSize 100 keeps the first 100.
     */
    public static List<Chromosome> truncate(List<Chromosome> selectedSurvivors, Selector selection, int populationSize) {
        List<Chromosome> result = selection.select(selectedSurvivors);
        while (result.size() > populationSize) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    public static EvaluateTerminationOutput checkTermination(Network network, List<DesignVariable> designVariables, Generation current, StagnationTracker stagnation, GeneticOptionsBase options, ObjectiveEvaluator evaluator) {
        EvaluateTerminationOutput result = new EvaluateTerminationOutput();
        DesignChromosome best = (DesignChromosome)current.getBest();
        // A fresh evidence set is built from the best chromosome plus worker 0's evidence; the
        // same object feeds both the progress info and the stagnation check.
        DefaultEvidence evidence = new DefaultEvidence(network);
        best.applyEvidence(evidence, true, evaluator.workers[0].evidence);
        if (options.getProgress() != null) {
            try {
                // Worker 0 is free to query here because evaluateFitness has already waited for
                // every worker.
                double objectiveValue = GeneticOperators.evaluateQuery(best, evaluator.workers[0], evaluator.objective);

                result.MaybeProgressInfo = new GeneticOptimizerProgressInfo(objectiveValue,  evaluator.getEvaluationCount(), evidence);
            } catch (InconsistentEvidenceException e) {
                result.MaybeProgressInfo = new GeneticOptimizerProgressInfo(null,  evaluator.getEvaluationCount(), evidence);
            }
        }
        // Stagnation is evaluated whether or not a progress listener is set.
        result.HasTerminated = stagnation.isStagnated(best, evidence);
        return result;
    }

    /**
     * Result of checkTermination. MaybeProgressInfo is null when there is no progress listener, and
     * has no objective value when the best chromosome's evidence was inconsistent.
     */
    public static final class EvaluateTerminationOutput {
        /**
         * evolve leaves its loop when this is true.
         */
        public boolean HasTerminated;
        public GeneticOptimizerProgressInfo MaybeProgressInfo;
    }

}
