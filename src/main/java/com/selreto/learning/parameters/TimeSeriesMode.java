package com.selreto.learning.parameters;

/**
 * How time series data is learned into the distributions of temporal nodes.
 */
public enum TimeSeriesMode {
    /**
     * No time series learning; networks with nodes that are not contemporal are rejected.
     */
    NONE,
    /**
     * Each time slice is learned only into the distribution whose order applies at that slice.
     */
    PINNED,
    /**
     * Each time slice is learned into every distribution up to the order that applies at that
     * slice.
     */
    ROLLING
}
