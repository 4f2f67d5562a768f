package com.selreto.optimization;

/**
 * Stores options for the {@link GeneticOptimizer} algorithm.
 */
public final class GeneticOptimizerOptions extends GeneticOptionsBase
{
}
