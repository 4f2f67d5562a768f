/*
 * UniformMutation gives every gene of a DesignChromosome an independent chance, equal to the rate,
 * of being mutated in place.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

final class UniformMutation implements Mutation {

    @Override
    public final void mutate(Chromosome chromosome, double rate, RandomNumberGenerator random) {
        
        DesignChromosome c = chromosome instanceof DesignChromosome ? (DesignChromosome)chromosome : null;

        if (c == null) {
            // any other types of chromosome not supported
            throw new UnsupportedOperationException();
        }

        // Each gene gets its own random draw, so the number of mutated genes varies. Example: with
        // rate 0.1 over 10 genes, one mutation is expected on average.
        for (int i = 0; i < chromosome.getGenes().size(); i++) {
            if (random.nextDouble() <= rate) {
                c.mutateGene(i, random, false);
            }
        }
    }
}
