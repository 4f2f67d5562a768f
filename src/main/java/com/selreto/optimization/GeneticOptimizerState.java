/*
 * GeneticOptimizerState bundles the pluggable strategies of one optimization run: selection,
 * population source, replacement, stagnation check, reproduction, crossover and mutation. The
 * fields are public and non-final, so a caller can swap any default strategy after construction.
 * Only the population, the selector and the stagnation tracker come from constructor arguments.
 */
package com.selreto.optimization;

final class GeneticOptimizerState {

    public Selector selection;

    public GenerationSource population;

    public Replacement replacement = new ElitistReplacer();

    public StagnationTracker stagnation;

    public Reproducer reproducer = new GeneticOptimizerUtils();

    /**
     * Defaults to uniform crossover constructed with 0.5.
     */
    public Crossover crossover = new UniformCrossover(0.5d);

    public Mutation mutation = new UniformMutation();


    public GeneticOptimizerState(GenerationSource population, Selector selection, GeneticOptionsBase options)
    {
        this.population = population;
        this.selection = selection;

        // The stagnation count is unboxed into StagnationTracker's int parameter, so null is
        // rejected here with an explicit message rather than failing on unboxing.
        if (options.getTermination().getStagnationCount() == null) {
            throw new UnsupportedOperationException("Currently the [StagnationCount] option cannot be null, but null is reserved for future use");
        }

        this.stagnation = new StagnationTracker(options.getTermination().getStagnationCount());
    }
}
