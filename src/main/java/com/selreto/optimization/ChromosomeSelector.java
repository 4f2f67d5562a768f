/*
 * Selects by handing the whole population to GeneticOptimizerUtils.selectBest with a count equal
 * to the population size.
 */
package com.selreto.optimization;

import java.util.List;

final class ChromosomeSelector implements Selector {

    @Override
    public final List<Chromosome> select(List<Chromosome> chromosomes) {

        return GeneticOptimizerUtils.selectBest(chromosomes, chromosomes.size());
    }
}
