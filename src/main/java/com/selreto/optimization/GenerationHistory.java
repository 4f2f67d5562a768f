/*
 * GenerationHistory advances the population and keeps a sliding window of recent generations. Each
 * call to nextGeneration wraps the children in a new Generation, makes it current, and appends it
 * to the window. The window drops its oldest entry whenever it reaches historySize. Until the
 * first nextGeneration call, getCurrent returns null.
 */
package com.selreto.optimization;

import java.util.ArrayList;
import java.util.List;

final class GenerationHistory implements GenerationSource {

    private List<Generation> history;
    private Generation current;
    /**
     * Counter starts at 0 and is incremented before use, so the first generation gets index 1.
     */
    private int counter;

    public final Generation getCurrent() {
        return this.current;
    }

    /**
     * Population size expected by callers; the constructor rejects values below 2, matching
     * Generation's own minimum.
     */
    private int chromosomeCount;

    public final int getChromosomeCount() {
        return this.chromosomeCount;
    }

    private int historySize;

    public GenerationHistory(int chromosomeCount, Chromosome defaultChromosome, int historySize)
    {
        if (chromosomeCount < 2) {
            throw new IllegalArgumentException("chromosoneCount");
        }

        if (chromosomeCount < 2) {
            throw new IllegalArgumentException("chromosoneCount");
        }

        List<Generation> history = new ArrayList<Generation>();

        this.history = history;

        this.chromosomeCount = chromosomeCount;

        this.history = new ArrayList<Generation>();
        this.historySize = historySize;
    }

    public final Generation nextGeneration(List<Chromosome> children)
    {
        if (children == null) {
            throw new NullPointerException("chromosomes");
        }

        this.counter++;
        this.current = new Generation(this.counter, children);

        // Eviction happens before the append, so the window never exceeds historySize. Example:
        // with size 3 and three stored generations, the oldest is removed and the new one becomes
        // the third.
        if (this.history.size() >= this.historySize) {
            this.history.remove(0);
        }
        this.history.add(this.current);

        return this.current;
    }
}
