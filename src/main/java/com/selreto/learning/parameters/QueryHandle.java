/*
 * Pairs a query distribution, fixed at construction, with a public use count that starts at zero.
 */
package com.selreto.learning.parameters;

import com.selreto.inference.QueryDistribution;

/**
 * Holds a query distribution, plus a use count.
 */
final class QueryHandle {
    public QueryHandle(QueryDistribution queryDistribution1) {
        queryDistribution = queryDistribution1;
    }

    private QueryDistribution queryDistribution;
    public final QueryDistribution getQueryDistribution() {
        return queryDistribution;
    }
    public int useCount;
}
