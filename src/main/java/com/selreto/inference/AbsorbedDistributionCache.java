package com.selreto.inference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-query cache of node distributions with the evidence absorbed, so that each node at each
 * time is absorbed once per query. Untimed nodes, nodes at time 0 and terminal nodes use
 * {@link #entries}; later times use {@link #temporalEntries}, keyed by node index at time.
 */
final class AbsorbedDistributionCache
{

    final CachedDistribution[] entries;
    final Map<Integer, CachedDistribution> temporalEntries = new HashMap<>();
    /**
     * When false, cached distributions that no node owns are locked so that no step changes them
     * in place.
     */
    boolean unlocked = false;
    boolean singleOutput;
    boolean stopEarly;

    AbsorbedDistributionCache(int nodeCount)
    {
        entries = new CachedDistribution[nodeCount];
    }

    /**
     * Empties the cache, for the next query.
     */
    void reset()
    {
        Arrays.fill(entries, null);
        temporalEntries.clear();
    }

}
