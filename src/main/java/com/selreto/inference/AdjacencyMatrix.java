package com.selreto.inference;

import com.selreto.Variable;
import com.selreto.causal.ContextStack;
import java.util.BitSet;
import java.util.Map;

/**
 * Which pairs of vertices of an undirected graph are joined; a pair and its reverse share one
 * bit.
 */
final class AdjacencyMatrix {

    private final BitSet bits;

    AdjacencyMatrix(int vertexCount) {
        bits = new BitSet(vertexCount * (vertexCount + 1) / 2);
    }

    final boolean isAdjacent(int i, int j) {
        return bits.get(index(i, j));
    }

    final void setAdjacent(int i, int j, boolean value) {
        bits.set(index(i, j), value);
    }

    private static int index(int i, int j) {
        int high = Math.max(i, j);
        return high * (high + 1) / 2 + Math.min(i, j);
    }

    /**
     * Returns a new query over the mapped variables, at the same times and head or tail roles,
     * with the query's enabled flag, log-likelihood request and comparison: a CLGaussian when a
     * variable is continuous, else a Table. The values are not copied. It is the one item
     * ContextStack.cloneDistributions builds for the query.
     */
    static QueryDistribution mapQueryDistribution(QueryDistribution query, Map<Variable, Variable> map) {
        QueryDistributionCollection from = new DefaultQueryDistributionCollection(null);
        from.add(query);
        QueryDistributionCollection to = new DefaultQueryDistributionCollection(null);
        ContextStack.cloneDistributions(from, to, map);
        return to.get(0);
    }
}
