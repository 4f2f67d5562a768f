/*
 * Contract for producing a given number of new chromosomes from the current generation.
 */
package com.selreto.optimization;

import java.util.List;

interface Reproducer {
    List<Chromosome> reproduce(Generation currentGeneration, int countToCreate);
}
