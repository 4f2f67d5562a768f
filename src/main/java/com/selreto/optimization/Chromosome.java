/*
 * Contract for a candidate solution: its genes, its fitness, per-index gene replacement, and
 * copying that takes a random generator.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

import java.util.List;

interface Chromosome {
    List<ValueHolder> getGenes();
    Double getFitness();

    Chromosome copy(RandomNumberGenerator rng);

    void setGene(int index, ValueHolder value);
}
