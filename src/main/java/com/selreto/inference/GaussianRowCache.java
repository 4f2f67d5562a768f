package com.selreto.inference;

import com.selreto.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * The Cholesky factors of the forward sampler's Gaussian rows, per node, time and discrete row.
 */
final class GaussianRowCache {

    private final Map<Long, double[][]>[] factors;

    @SuppressWarnings("unchecked")
    GaussianRowCache(int nodeCount) {
        this.factors = new Map[nodeCount];
    }

    /**
     * Returns whether a factor is stored for the node, time and row, and sets it in result (null
     * when there is none).
     */
    final boolean tryGet(Node node, int time, int row, Holder<double[][]> result) {
        Map<Long, double[][]> map = factors[node.getIndex()];
        result.value = map == null ? null : map.get(key(time, row));
        return result.value != null;
    }

    final void put(Node node, int time, int row, double[][] factor) {
        Map<Long, double[][]> map = factors[node.getIndex()];
        if (map == null) {
            map = new HashMap<Long, double[][]>();
            factors[node.getIndex()] = map;
        }
        map.put(key(time, row), factor);
    }

    private static Long key(int time, int row) {
        return ((long) time << 32) | (row & 0xffffffffL);
    }
}
