/*
 * Contract for mutating a chromosome in place, given a mutation rate and a random generator.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

interface Mutation {
    void mutate(Chromosome chromosome, double rate, RandomNumberGenerator random);
}
