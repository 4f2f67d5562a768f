/*
 * Maps an unordered pair of node indices, each with an optional time that must not be positive, to
 * a value. Pairs whose times are both null go into singleMap under one combined key. Any other
 * pair becomes two time-adjusted indices, smaller first, stored in the two-level pairMap. put and
 * get use the same branch and normalization, so a value can be read back with the endpoints in
 * either order.
 */
package com.selreto.learning.structure;

import java.util.HashMap;
import java.util.Map;

final class PairIndexedMap<T>
{
    /**
     * This is the stride for combining indices; keys stay distinct only while every node index is
     * below it.
     */
    private final int nodeCount;
    private final Map<Integer, T> singleMap = new HashMap<Integer, T>();
    private final Map<Integer, Map<Integer, T>> pairMap = new HashMap<Integer, Map<Integer, T>>();

    public PairIndexedMap(int nodeCount)
    {
        this.nodeCount = nodeCount;
    }

    public final void put(int x, Integer xTime, int y, Integer yTime, T edges)
    {
        // When both times are null one key is enough; if only one time is null, the other branch
        // treats the missing time as 0.
        if (xTime == null && yTime == null)
        {
             int index = pairIndex(x, y);
             this.singleMap.put(index, edges);
        }
        else
        {
            PairHolder<Integer, Integer> p = new PairHolder<Integer, Integer>(0, 0);
            normalizePair(x, xTime, y, yTime, p);
            int xv = p.first;
            int yv = p.second;
            Map<Integer, T> subMap = this.pairMap.get(xv);
            if (subMap == null)
            {
                subMap = new HashMap<Integer, T>();
                this.pairMap.put(xv, subMap);
            }
            subMap.put(yv, edges);
        }
    }

    /**
     * Writes the two time-adjusted indices into p, smaller first. Example with nodeCount 5: node 2
     * at time -1 becomes 7 and node 4 with no time stays 4, so p holds (4, 7).
     */
    private void normalizePair(int x, Integer xTime, int y, Integer yTime, PairHolder<Integer, Integer> p)
    {
        int xv = p.first;
        int yv = p.second;
        // The finally block copies the values into p even when indexWithTime throws, and the
        // exception still propagates.
        try
        {
            xv = indexWithTime(x, xTime);
            yv = indexWithTime(y, yTime);
            if (xv > yv)
            {
                // swap round
                int tmp = xv;
                xv = yv;
                yv = tmp;
            }
        }
        finally
        {
            p.first = xv;
            p.second = yv;
        }
    }

    public final T get(int x, Integer xTime, int y, Integer yTime)
    {

        if (xTime == null && yTime == null)
        {
            int index = pairIndex(x, y);
            return this.singleMap.get(index);
        }
        else
        {
            PairHolder<Integer, Integer> p = new PairHolder<Integer, Integer>(0, 0);
            normalizePair(x, xTime, y, yTime, p);

            int xv = p.first;
            int yv = p.second;
            Map<Integer, T> subMap = this.pairMap.get(xv);
            if (subMap == null)
            {
                // If the first index has no entry, the pair has no value.
                return null;
            }
            else
            {
                return subMap.get(yv);
            }
        }
    }
    /**
     * A null time counts as 0 and a positive time throws. Each step back in time adds nodeCount,
     * so node 3 at time -2 with nodeCount 5 maps to 13.
     */
    private int indexWithTime(int x, Integer time)
    {
        if (time == null)
        {
            time = 0;
        }
        else if (time > 0)
        {
            throw new IllegalStateException();
        }
        return -time * this.nodeCount + x;
    }
    /**
     * Puts the smaller index first so that (x, y) and (y, x) share a key; with nodeCount 5, both
     * (4, 1) and (1, 4) give 1*5+4 = 9.
     */
    private int pairIndex(int x, int y)
    {
        if (x > y)
        {
            return y * this.nodeCount + x;
        }
        else
        {
            return x * this.nodeCount + y;
        }
    }
}
