/*
 * Produces two children from two parents by choosing, gene by gene, which parent each child takes
 * its gene from.
 */
package com.selreto.optimization;

import com.selreto.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.List;

final class UniformCrossover implements Crossover{

    /**
     * Overwritten by the constructor argument.
     */
    private double swapProbability = 0.5;

    public UniformCrossover(double swapProbability) {
        // the argument sets the swap probability
        this.swapProbability = swapProbability;
    }

    /**
     * Uses only the first two parents. With probability swapProbability, child1 takes parent1's
     * gene and child2 takes parent2's; otherwise each takes the other parent's gene. The children
     * hold the same ValueHolder objects as the parents, and setGene clears their fitness.
     */
    public final List<Chromosome> breed(List<Chromosome> parents, RandomNumberGenerator random) {
        Chromosome parent1 = parents.get(0);
        Chromosome parent2 = parents.get(1);

        Chromosome child1 = parent1.copy(random);
        Chromosome child2 = parent2.copy(random);

        for (int i = 0; i < parent1.getGenes().size(); i++) {
            if (random.nextDouble() < this.swapProbability) {
                child1.setGene(i, parent1.getGenes().get(i));
                child2.setGene(i, parent2.getGenes().get(i));
            } else {
                child1.setGene(i, parent2.getGenes().get(i));
                child2.setGene(i, parent1.getGenes().get(i));
            }
        }

        List<Chromosome> children = new ArrayList<>();
        children.add(child1);
        children.add(child2);
        return children;
    }
}
