/*
 * Contract for choosing the chromosomes that go forward, given the history, the new candidates and
 * the parents they came from.
 */
package com.selreto.optimization;

import java.util.List;

interface Replacement {
    List<Chromosome> replace(GenerationSource history, List<Chromosome> candidates, List<Chromosome> originalParents);
}
