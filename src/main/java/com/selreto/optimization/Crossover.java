/*
 * Contract for breeding a list of children from a list of parents using a random generator.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

import java.util.List;

interface Crossover {
    List<Chromosome> breed(List<Chromosome> parents, RandomNumberGenerator random);
}
