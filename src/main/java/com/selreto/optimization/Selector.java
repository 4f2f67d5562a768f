/*
 * Contract for picking a list of chromosomes from a population.
 */
package com.selreto.optimization;

import java.util.List;

interface Selector {
    List<Chromosome> select(List<Chromosome> population);
}
