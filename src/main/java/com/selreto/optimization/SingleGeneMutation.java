/*
 * SingleGeneMutation mutates at most one gene per call, chosen uniformly by position. Positions
 * whose flag is true are never mutated. The flags array is indexed by gene position and must be at
 * least as long as the chromosome's gene list.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

final class SingleGeneMutation implements Mutation {

    private boolean[] flags;

    public SingleGeneMutation(boolean[] flags) {
        this.flags = flags;
    }

    @Override
    public final void mutate(Chromosome chromosome, double rate, RandomNumberGenerator random) {
        // Only DesignChromosome exposes mutateGene, so any other implementation is rejected.
        DesignChromosome c = chromosome instanceof DesignChromosome ? (DesignChromosome)chromosome : null;

        if (c == null) {
            // any other types of chromosome not supported
            throw new UnsupportedOperationException();
        }

        // The rate gates the whole chromosome, not each gene. If the chosen position is flagged,
        // no other gene is tried, so that call mutates nothing.
        if (random.nextDouble() <= rate) {
            int p = random.nextInt(0, chromosome.getGenes().size());
            if (!flags[p]) {
                c.mutateGene(p, random, true);
            }
        }
    }
}
