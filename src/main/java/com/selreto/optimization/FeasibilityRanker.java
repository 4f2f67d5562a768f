/*
 * Orders a population so that chromosomes whose fitness lies within a relative tolerance of a
 * target come first, followed by the rest. Inside the feasible group, chromosomes with more
 * missing genes come first and higher fitness breaks ties. The remaining chromosomes are sorted by
 * fitness, highest first.
 */
package com.selreto.optimization;

import java.util.ArrayList;
import java.util.List;

final class FeasibilityRanker implements Selector {

    private double target;
    private double tolerance;

    public FeasibilityRanker(double target, double tolerance) {
        this.target = target;
        this.tolerance = tolerance;
    }

    private static int countMissing(Chromosome s) {
        int missing = 0;
        for (ValueHolder v: s.getGenes()) {
            Gene g = (Gene) v.getValue();
            if (g.isMissing()) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * Sorts a copy and leaves the input list untouched. Every chromosome needs a fitness, because
     * the value is unboxed. For example, with target 10 and tolerance 0.1, a fitness of 9.5 gives
     * 0.05 and counts as feasible.
     */
    public final List<Chromosome> select(List<Chromosome> population) {
        ArrayList<Chromosome> newPopulation = new ArrayList<>(population);

        newPopulation.sort((s1, s2) -> {

            double diff1 = GeneticOperators.relativeDifference(s1.getFitness(), this.target, false, true);
            double diff2 = GeneticOperators.relativeDifference(s2.getFitness(), this.target, false, true);

            boolean good1 = diff1 <= this.tolerance;
            boolean good2 = diff2 <= this.tolerance;
            int missing1 = countMissing(s1);
            int missing2 = countMissing(s2);

            if (good1 && good2) {
                if (missing1 == missing2) {
                    return -Double.valueOf(s1.getFitness()).compareTo(s2.getFitness());
                } else {
                    return -Integer.valueOf(missing1).compareTo(missing2);
                }
            } else if (good1) {
                return -1;
            } else if (good2) {
                return 1;
            } else {
                return -Double.valueOf(s1.getFitness()).compareTo(s2.getFitness());
            }
        });

        return newPopulation;
    }
}
