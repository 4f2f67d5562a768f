package com.selreto.learning.parameters;

/**
 * How a discrete prior count is spread over the cells of a table.
 */
public enum DiscretePriorMethod {
    /**
     * Evenly over the cells.
     */
    UNIFORM,
    /**
     * In proportion to each cell's frequency in the data.
     */
    FREQUENCIES
}
