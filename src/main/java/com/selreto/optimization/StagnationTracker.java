/*
 * StagnationTracker detects when successive calls report the same best fitness and the same
 * evidence size. It counts consecutive unchanged calls and reports stagnation once that count
 * reaches the configured limit. Any change in either value resets the count to 0. Each call also
 * records the current values for the next comparison.
 */
package com.selreto.optimization;

import com.selreto.inference.Evidence;

final class StagnationTracker {

    private Double previousFitness;
    private Integer previousSize;
    private int stagnantCount;
    private int maxStagnant;

    public StagnationTracker(int maxStagnant) {
        this.maxStagnant = maxStagnant;
    }

    public final boolean isStagnated(Chromosome best, Evidence evidence) {

        // Unboxing requires the best chromosome to have a non-null fitness, which Generation
        // already enforces.
        double fitness = best.getFitness();
        int size = evidence.size();

        // The first call only records values. Example with limit 3 and unchanged values: calls 2,
        // 3 and 4 raise the count to 1, 2 and 3, so call 4 returns true.
        if (previousFitness != null) {
            if (previousFitness == fitness && previousSize.intValue() == size) {
                stagnantCount++;
            }
            else {
                stagnantCount = 0;
            }
        }

        previousFitness = fitness;
        previousSize = size;

        return stagnantCount >= this.maxStagnant;
    }
}
