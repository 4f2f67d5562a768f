/*
 * Fills the next population with the best children, up to the generation's chromosome count.
 * Children are appended to the passed parents list itself, and that list is also returned.
 */
package com.selreto.optimization;

import java.util.List;

final class ElitistReplacer implements Replacement { 

    public final List<Chromosome> replace(GenerationSource source, List<Chromosome> parents, List<Chromosome> children) {
        List<Chromosome> newPopulation = parents;

        int remaining = source.getChromosomeCount() - newPopulation.size();
        if (remaining > 0) {
            List<Chromosome> elites = GeneticOptimizerUtils.selectBest(children, remaining);
            for (int i = 0; i < elites.size(); i++) {
                newPopulation.add(elites.get(i));
            }
        }

        return newPopulation;
    }
}
