/*
 * Generation is a validated snapshot of one population, requiring at least two chromosomes that
 * already have a fitness. Its best member is simply the first list element; no fitness comparison
 * is made here, so callers must pass the list already ordered.
 */
package com.selreto.optimization;

import java.util.List;

final class Generation {

    public final List<Chromosome> getChromosomes() {
        return chromosomes;
    }

    private List<Chromosome> chromosomes;

    public final Chromosome getBest() {
        return best;
    }

    private Chromosome best;

    public Generation(int generationIndex, List<Chromosome> chromosomes) {

        // The list is stored by reference, not copied, so later changes to it show through
        // getChromosomes.
        if (chromosomes == null) throw new NullPointerException("chromosomes");

        if (chromosomes.size() < 2) {
            throw new IllegalArgumentException("Minimum of 2 chromosomes requied.");
        }

        this.chromosomes = chromosomes;

        // Every chromosome must have been evaluated before a generation is built; a null fitness
        // fails the whole construction.
        for (int i=0; i < chromosomes.size(); i++) {
            Chromosome c = chromosomes.get(i);

            if (c.getFitness() == null) {
                throw new IllegalStateException();  // check fitness not null
            }
        }

        this.best = this.chromosomes.get(0);
    }
}
