/*
 * Contract for reading the current generation and population size, and for advancing to a new
 * generation built from a list of chromosomes.
 */
package com.selreto.optimization;

import java.util.List;

interface GenerationSource {
    Generation getCurrent();
    int getChromosomeCount();
    Generation nextGeneration(List<Chromosome> chromosomes);
}
